/*
 * Translates a monitoring Configuration, plus the flavor and session replay flag chosen by the
 * Gradle plugin, into the inputs of an Instrumentor. generateVariantSpecificInstrumentor registers
 * a class filter on the shared exclusion manager and builds the Instrumentor with a fresh factory
 * list from selectTransformerFactories. That list in turn embeds the auto-start and preset
 * settings built by the two generate methods. All four read only the fields set in the
 * constructor.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWindowCallbackTransformerFactory;
import com.dynatrace.tools.android.api.AgentBehaviorOptions;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.DebugOptions;
import com.dynatrace.tools.android.api.HybridOptions;
import com.dynatrace.tools.android.api.LifecycleOptions;
import com.dynatrace.tools.android.api.StartOptions;
import com.dynatrace.tools.android.api.UserActionOptions;
import com.dynatrace.tools.android.api.UserActionSensors;
import com.dynatrace.tools.android.api.WebRequestOptions;
import com.dynatrace.tools.android.api.WebRequestSensors;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentorConfigurator {
  private static final Logger logger = LoggerFactory.getLogger("InstrumentorConfigurator");

  private final Configuration configuration;
  private final ExclusionManager exclusionManager;
  /**
   * The flavor is not used to pick factories. It is only passed into the preset configuration.
   */
  private final InstrumentationFlavor instrumentationFlavor;
  /**
   * This flag comes from a Gradle property rather than from the Configuration, and it both adds
   * the replay factories and sets the preset flag.
   */
  private final boolean isSessionReplayEnabled;

  public InstrumentorConfigurator(Configuration configuration, ExclusionManager exclusionManager, InstrumentationFlavor instrumentationFlavor, boolean isSessionReplayEnabled) {
    this.configuration = configuration;
    this.exclusionManager = exclusionManager;
    this.instrumentationFlavor = instrumentationFlavor;
    this.isSessionReplayEnabled = isSessionReplayEnabled;
  }

  /**
   * Factories are appended in a fixed order: user actions, up to three web request factories,
   * lifecycle, hybrid, location, agent configuration, and then six session replay factories. With
   * everything off, the list still holds the lifecycle and agent configuration factories, and with
   * everything on it holds fourteen. Each call builds new factory instances.
   */
  public List<TransformerFactory> selectTransformerFactories() {
    final UserActionOptions userActionOptions = configuration.getUserActions();
    final HybridOptions hybridOptions = configuration.getHybridWebView();
    final WebRequestOptions webRequestOptions = configuration.getWebRequests();

    var factories = new ArrayList<TransformerFactory>();

    // user action monitoring
    if (!userActionOptions.isEnabled()) {
      logger.debug("Deactivate instrumentation for user action monitoring");
    } else {
      final UserActionSensors sensors = userActionOptions.getSensors();
      // Each user action listener flag is copied one to one from the DSL sensor flags.
      final UserActionTransformerFactory.Sensors userActionSensors = new UserActionTransformerFactory.Sensors.Builder()
                                                                         .withOnClickListener(sensors.isClick())
                                                                         .withOnItemClickListener(sensors.isItemClick())
                                                                         .withOnItemSelectedListener(sensors.isItemSelect())
                                                                         .withOnMenuItemClickListener(sensors.isMenuClick())
                                                                         .withOnPageChangeListener(sensors.isPageChange())
                                                                         .withOnRefreshListener(sensors.isRefresh())
                                                                         .withOnOptionsItemSelected(sensors.isOptionSelect())
                                                                         .build();
      factories.add(new UserActionTransformerFactory(userActionSensors));
    }

    // web request tracing
    if (!webRequestOptions.isEnabled()) {
      logger.debug("Deactivate instrumentation for web request monitoring");
    } else {
      // The individual web request sensor flags are only consulted when web request monitoring as
      // a whole is enabled.
      final WebRequestSensors sensors = webRequestOptions.getSensors();

      // HTTP(S)URLConnection
      if (sensors.isHttpUrlConnection()) {
        factories.add(new HttpUrlConnectionTransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for HttpURLConnection web requests");
      }
      // OkHttp
      if (sensors.isOkHttp()) {
        factories.add(new OkHttpTransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for OkHttp web requests");
      }
      // Apache HTTP client
      if (sensors.isHttpClient()) {
        factories.add(new HttpClientTransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for HttpClient web requests");
      }
    }
    // The lifecycle factory is always added. The lifecycle options only decide the application and
    // activity flags of the preset configuration.
    factories.add(new LifecycleTransformerFactory());

    // hybrid web view monitoring
    if (hybridOptions.isEnabled()) {
      factories.add(new HybridAppTransformerFactory());
    } else {
      logger.debug("Deactivate instrumentation for hybrid web view monitoring");
    }

    if (configuration.isLocationMonitoring()) {
      factories.add(new LocationTransformerFactory());
    } else {
      logger.debug("Deactivate instrumentation for location monitoring");
    }

    // The agent configuration factory is always added, even when auto start is off, in which case
    // its builder configuration argument is null.
    factories.add(new AgentConfigurationTransformerFactory(generateBuilderConfiguration(), generatePresetConfiguration()));

    if (isSessionReplayEnabled) {
      logger.debug("Activate instrumentation for session replay");
      factories.add(new ServiceInitializationTransformerFactory());
      factories.add(new SessionReplayWebViewTransformerFactory());
      factories.add(new SessionReplayScrollTransformerFactory());
      factories.add(new SessionReplayTableReloadTransformerFactory());
      factories.add(new SessionReplayFragmentTransformerFactory());
      factories.add(new SessionReplayWindowCallbackTransformerFactory());
    }
    return factories;
  }

  /**
   * Returns null when auto start is disabled. Otherwise the second argument is the beacon URL when
   * one is set and the agent path when it is not, and the third argument records which of the two
   * was used. For example, with both a beacon URL and an agent path set, the agent path is ignored
   * and the flag is true.
   */
  AutoStartTransformation.BuilderConfiguration generateBuilderConfiguration() {
    final StartOptions startOptions = configuration.getAutoStart();
    if (!startOptions.isEnabled()) {
      return null;
    }
    // SaaS mobile agents use the beacon url as AgentPath
    boolean isSaas = startOptions.getBeaconUrl() != null;
    return new AutoStartTransformation.BuilderConfiguration(startOptions.getApplicationId(),
                                                            isSaas ? startOptions.getBeaconUrl() : startOptions.getAgentPath(),
                                                            isSaas);
  }

  PresetConfiguration generatePresetConfiguration() {
    // Web request timing follows the overall web request switch, and sending in the background is
    // not disabled by the preset, because withNoSendInBg is always false.
    PresetConfiguration.Builder builder = new PresetConfiguration.Builder()
                                              .withWebRequestTiming(configuration.getWebRequests().isEnabled())
                                              .withCrashReporting(configuration.isCrashReporting())
                                              .withUserOptIn(configuration.isUserOptIn())
                                              .withAutoStart(configuration.getAutoStart().isEnabled())
                                              .withNoSendInBg(false)
                                              .withInstrumentationFlavor(instrumentationFlavor)
                                              .withSessionReplayEnabled(isSessionReplayEnabled)
            ;
    UserActionOptions userActionOptions = configuration.getUserActions();
    // The user action timeout becomes the grace time, and the maximum duration becomes the wait
    // time.
    builder.withGraceTime(userActionOptions.getTimeout())
        .withWaitTime(userActionOptions.getMaxDuration())
        .withSendEmptyActions(userActionOptions.isEmptyActions());

    LifecycleOptions lifecycleOptions = configuration.getLifecycle();
    // Each flag needs both the lifecycle switch and its own sensor, so a disabled lifecycle with
    // the activity sensor on still gives false for activity monitoring.
    builder.withApplicationMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isApplication())
    .withActivityMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isActivity());

    HybridOptions hybridOptions = configuration.getHybridWebView();
    // An empty domain list gives an empty array.
    builder.withMonitoredDomains(hybridOptions.getDomains().toArray(new String[] {}))
        .withHybridApp(hybridOptions.isEnabled())
    ;

    AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
    builder.withStartupLoadBalancing(agentBehaviorOptions.isStartupLoadBalancing());

    DebugOptions debugOptions = configuration.getDebug();
    builder.withCertificateValidation(debugOptions.isCertificateValidation())
        .withDebugLogLevel(debugOptions.isAgentLogging());

    return builder.build();
  }

  /**
   * Each call adds another filter to the exclusion manager passed to the constructor, and that
   * same manager is handed to the Instrumentor. The debug options map onto ASM verification and on
   * treating warnings as errors.
   */
  public Instrumentor generateVariantSpecificInstrumentor(URLClassLoader classLoader,
                                                          Consumer<byte[]> verificationConsumer) throws Exception {
    // The agents' own classes stay as they are, except the mandatory classes of the factories.
    exclusionManager.addClassFilter(List.of(className -> className.startsWith("com.dynatrace.android.")));
    return new Instrumentor.Builder().setClassLoader(classLoader)
               .setTransformerFactories(selectTransformerFactories())
               .shouldPerformAsmVerify(configuration.getDebug().isByteCodeVerification())
               .setVerificationConsumer(verificationConsumer)
               .setExclusionManager(exclusionManager)
               .setWarningsAsErrors(configuration.getDebug().isFailOnWarnings())
               .build();
  }
}
