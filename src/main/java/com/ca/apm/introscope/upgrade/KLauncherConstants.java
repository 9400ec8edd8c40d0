/*
 * Shared constants for the agent launcher and upgrade code: property keys with their string
 * defaults, folder and file names, metadata keys and tags for the installable unit, timing values,
 * and precompiled name patterns. Key and default pairs are meant to be passed together to
 * Properties.getProperty, so each default stays a string even when it holds a boolean or a range.
 */
package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * This class contains the constants used in the launcher application.<br/><br/>
 *
 */
public abstract class KLauncherConstants  {
    public static final String kAgentUpdateEnabledKey = "com.ca.apm.introscope.launch.agent.update.enabled";
    public static final String kDefaultAgentUpdateEnabled = "true";
    
    public static final String kMultiLauncherEnabledKey   = "com.ca.apm.introscope.launch.agent.order.enabled";
    public static final String kDefaultMultiLauncherEnabled = "false";
    public static final String kLauncherOrderKey          = "com.ca.apm.introscope.launch.agent.order";
    /**
     * Parsed by LauncherOrderOracle.parseOrder, which splits on "-": here the lower limit is 0 and
     * the upper limit is 1. A single number such as "2" sets both limits to 2, and three parts or
     * a non-number throw LauncherException.
     */
    public static final String kDefaultLauncherOrder      = "0-1";
    
    public static final String kAgentLogRelativePathKey    = "com.ca.apm.introscope.launch.agent.log";
    public static final String kAgentCoreRelativePathKey   = "com.ca.apm.introscope.launch.agent.core";
    public static final String kAgentUpdateRelativePathKey = "com.ca.apm.introscope.launch.agent.update";
    public static final String kAgentBackupRelativePathKey = "com.ca.apm.introscope.launch.agent.backup";
    public static final String kProfileMergeEnabledKey     = "com.ca.apm.introscope.launch.agent.merge.profile.enabled";
    public static final String kDefaultProfileMergeEnabled = "true";
    public static final String kPblMergeEnabledKey         = "com.ca.apm.introscope.launch.agent.merge.pbl.enabled";
    public static final String kDefaultPblMergeEnabled     = "true";
    public static final String kPbdMergeEnabledKey         = "com.ca.apm.introscope.launch.agent.merge.pbd.enabled";
    public static final String kDefaultPbdMergeEnabled     = "true";
    public static final String kAgentPremainClassKey       = "com.ca.apm.introscope.launch.agent.premainClass";
    public static final String kDefaultAgentPremainClass   = "com.wily.introscope.api.instrument.JavaAgent";
    public static final String kAgentProfilePathKey        = "com.wily.introscope.agentProfile";
    public static final String kDefaultAgentProfile        = "IntroscopeAgent.profile";

    /**
     * With no file configured, LauncherLogger.setup adds no FileHandler, and only the level is
     * applied.
     */
    public static final String kLauncherLoggerFileKey      = "com.ca.apm.introscope.launcher.logger.file";
    public static final String kLauncherLoggerLevelKey     = "com.ca.apm.introscope.launcher.logger.level";
    /**
     * LauncherLogger.getLevel also falls back to INFO for any level string it does not recognise.
     */
    public static final String kDefaultLoggerLevel         = "INFO";

    public static final String kDefaultAgentLogFolder      = "logs";
    public static final String kDefaultAgentCoreFolder     = "core";
    public static final String kDefaultAgentUpdateFolder   = "update";
    public static final String kDefaultAgentBackupFolder   = "backup";
    public static final String kDefaultConfigFolder        = "config";
    public static final String kDefaultExtFolder           = "ext";
    public static final String kDefaultBakFolder           = "bak";
    public static final String kDefaultOriginalFolder      = "orig";
    public static final String kProfileExtension           = "profile";
    public static final String kPblExtension               = "pbl";
    public static final String kPbdExtension               = "pbd";
    public static final String kUpdateMarkerFile           = "au.lock";
    
    public static final String kUpgradeStatusLog        = "AgentUpgradeStatus.log";
    public static final String kUpgradeStatusLogPathKey = "com.ca.apm.introscope.launch.agent.logfile";
    /**
     * Resolves to "logs" plus the platform separator plus the status log name, for example
     * "logs/AgentUpgradeStatus.log" on Unix.
     */
    public static final String kDefaultUpgradeStatusLogPath = 
        kDefaultAgentLogFolder + File.separator + kUpgradeStatusLog;
    
    public static final String kAutoProbeLogPathKey = "com.ca.apm.introscope.launch.autoprobe.logfile";
    public static final String kDefaultAutoProbeLogPath = 
        kDefaultAgentLogFolder + File.separator + kUpgradeStatusLog;
    
    public static final String kInstallableUnitName      = "upgrade.zip";
    public static final String kMetadataName             = "au.inf";
    public static final String kUpgradeRootDirectory     = "upgrade";
    public static final String kMergeRulesFileName       = "merge-rules.xml";

    public static final String kIuNameKey                = "installable.unit.name";
    public static final String kIuProviderKey            = "installable.unit.provider";
    public static final String kIuVersionKey             = "installable.unit.version";
    public static final String kIuCreatedByKey           = "installable.unit.created.by";
    public static final String kIuCreatedOnKey           = "installable.unit.created.on";
    public static final String kIuUnitsKey               = "units";
    public static final String kIuUnitsNameKey           = "name";
    public static final String kIuUnitsSizeKey           = "size";
    
    public static final String kIuTag                    = "installable-unit";
    public static final String kIuNameTag                = "name";
    public static final String kIuProviderTag            = "provider";
    public static final String kIuVersionTag             = "version";
    public static final String kIuCreatedByTag           = "created-by";
    public static final String kIuCreatedOnTag           = "created-on";
    
    /**
     * Read as a system property with default "false" by both launcher algorithms; once it is
     * "true", onStart returns false, so a later launcher in the same JVM does not start the agent
     * again.
     */
    public static final String kAgentStartedKey          = "com.ca.apm.introscope.launch.agent.started";
    public static final long   kSleepTime                = 100L;
    /**
     * How old, in milliseconds, an au.lock marker may grow before launchers stop waiting for it:
     * older, it is taken for one left by a JVM that was killed during an update.
     */
    public static final long   kUpdateMarkerTimeout      = 10 * 60 * 1000L;
    /**
     * Produces a 15-character stamp: four-digit year, month, day, an underscore, then 24-hour
     * hours, minutes and seconds.
     */
    public static final SimpleDateFormat sFormatter      = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Group 2 is the lazy, possibly empty digit run that getOrderFromAgentJar reads: "Agent3.jar"
     * gives "3", while "AgentNoRedef.jar" gives "", which fails parseInt and yields order 0. The
     * unescaped dot matches any character before "jar".
     */
    public static final String kAgentRegex               = "(Agent|AgentNoRedef)(\\d*?)(.jar)";
    /**
     * Compiled once, case-insensitively, so "agent2.JAR" also matches; getOrderFromAgentJar uses
     * matches(), so the whole trimmed name must fit.
     */
    public static Pattern      sPattern                  = 
        Pattern.compile(KLauncherConstants.kAgentRegex, Pattern.CASE_INSENSITIVE);
    /**
     * Either slash is accepted as a separator, so paths from zip entries and Windows paths both
     * match. Groups 1 to 3 capture the separators and group 4 the profile base name:
     * "upgrade\core\config\IntroscopeAgent.profile" gives group 4 "IntroscopeAgent".
     */
    public static final String kProfileRegex             = "^upgrade(/|\\\\)core(/|\\\\)config(/|\\\\)(.+?).profile$";
    public static Pattern      sProfilePattern           = 
        Pattern.compile(KLauncherConstants.kProfileRegex, Pattern.CASE_INSENSITIVE);
    /**
     * At least one character must sit between the prefix and the extension: "AutoProbe_1.log"
     * gives group 1 "_1", while "AutoProbe.log" does not match.
     */
    public static final String kAutoProbeLogRegex        = "^AutoProbe(.+?).log$";
    public static Pattern      sAutoProbeLogPattern      = 
        Pattern.compile(KLauncherConstants.kAutoProbeLogRegex, Pattern.CASE_INSENSITIVE);
}
