package com.dynatrace.android.instrumentation.util;

/**
 * Contains the names of useful Strings
 */
public final class Constants {

	/**
	 * Private so the class only serves as a holder of string constants.
	 */
	private Constants() {
		// no instance necessary
	}
	
	/**
	 * The constructor name in java bytecode terms
	 */
	public static final String CONSTRUCTOR_NAME = "<init>";
	
	/**
	 * The constructor name of the static initializer in java bytecode terms
	 */
	public static final String STATIC_CONSTRUCTOR_NAME = "<clinit>";


	/**
	 * The classname of the Dynatrace API "Dynatrace".
	 */
	public static final String DYNATRACE = "com.dynatrace.android.agent.Dynatrace";
	
	/**
	 * The classname of the Dynatrace API "Callback".
	 */
	public static final String CALLBACK_DYNATRACE = "com.dynatrace.android.callback.Callback";
	
	/**
	 * The classname of the Dynatrace API "OkCallback".
	 */
	public static final String OKCALLBACK_DYNATRACE = "com.dynatrace.android.callback.OkCallback";
	
	/**
	 * The classname of the Dynatrace API "HttpClientCallback".
	 */
	public static final String APACHE_CALLBACK_DYNATRACE = "com.dynatrace.android.callback.HttpClientCallback";
	
	/**
	 * The class name of the Dynatrace SESSION_REPLAY API definition.
	 */
	public static final String DYNATRACE_SESSION_REPLAY = "com.dynatrace.android.api.DynatraceSessionReplay";
	
	/**
	 * The class name of the session replay instrumentor API definition.
	 */
	public static final String SESSION_REPLAY_INSTRUMENTOR_API = "com.dynatrace.android.internal.api.InstrumentorAPI";

	/**
	 * Fully qualified class name with dots, not a JVM internal name; callers that need the slash
	 * form must convert it before using it in bytecode.
	 */
	public static final String RECYCLER_VIEW_CALLBACK = "com.dynatrace.android.internal.api.recyclerview.callback.RecyclerViewCallback";

	/**
	 * Fully qualified callback class name for nested scroll views, in dotted form like the other
	 * class name constants here.
	 */
	public static final String NESTED_SV_CALLBACK = "com.dynatrace.android.internal.api.nestedscrollview.callback.NestedScrollViewCallback";

}
