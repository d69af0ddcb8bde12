/*
 * Static entry point of the SDK, all of its state shared process-wide. initialize records the
 * environment, logs version and system details, loads the TLV translator and the string tables,
 * and the map overload first installs a checked set of custom TLV tags. createAccount asks each
 * registered AccountCreator in turn for an account and posts a failure to the listener if none
 * produces one. commerceFactories must be assigned before createAccount or getVersionInformation
 * is called, since both dereference it without a null check.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECLCommerce
{
    public static          CommerceFactories commerceFactories;
    private static final Logger              classLogger       = LoggerFactory.getLogger(ECLCommerce.class);
    public static  final CommerceLogger      logger            = CommerceLogger.getLogger(classLogger);
    /**
     * Replaced as a whole or cleared by replaceCustomTlvList and exposed only as a read-only view
     * through getCustomTlvList.
     */
    private static Map<String, String>       customTagList     = new HashMap<>();
    /**
     * Stays WINDOWS_DESKTOP until an initialize overload stores the caller's choice.
     */
    public static ECLEnvironment             environment       = ECLEnvironment.WINDOWS_DESKTOP;

    public static void createAccount(final ECLAccountListener accountListener, final ECLDispatcher queue)
    {
        ECLCommerce.createAccount(accountListener, queue, ECLHostAccountType.Undefined);
    }

    /**
     * Creators are tried in the set's iteration order, and the first non-null account stops the
     * loop so later creators are not called. The created account is neither stored nor returned
     * here; this method calls the listener only on failure.
     */
    public static void createAccount(final ECLAccountListener accountListener, final ECLDispatcher queue, final ECLHostAccountType hostAccountType)
    {
        final Set<AccountCreator> creators = commerceFactories.getAccountCreators();
        ECLAccountInterface ecloudAccount = null;
        for (AccountCreator creator : creators) {
            ecloudAccount = creator.createAccount(accountListener, queue, hostAccountType);
            if (ecloudAccount != null) {
                break;
            }
        }

        if (ecloudAccount == null) {
            // The failure is posted through the dispatcher instead of invoking the listener
            // directly, and it carries no account.
            queue.postRunnable(() -> accountListener.accountDidFailToInitialize(null, new ECLCommerceError(ECLCommerceError.Codes.ECLInvalidAccountListener)));
        }
    }

    /**
     * Builds one flat list: the commerce-core entry first, then every factory version list, then
     * the card reader, printer and check reader providers, skipping providers whose list is null.
     * Order within each group follows the sets' iteration order.
     */
    public static List<ECLVersionInfo> getVersionInformation()
    {
        final Set<List<ECLVersionInfo>> versionInfoSet = commerceFactories.getVersionInfo();
        final List<ECLVersionInfo> singleList = new ArrayList<>();
        ECLVersionInfo coreVersionInfo = new ECLVersionInfo("commerce-core", ECLCoreInformation.getVersion());
        singleList.add(coreVersionInfo);

        for (List<ECLVersionInfo> versionInfoList : versionInfoSet) {
            singleList.addAll(versionInfoList);
        }

        final Set<DeviceProvider<ECLCardReaderInterface>> driverManager1 = commerceFactories.getCardReaders();
        for (DeviceProvider<ECLCardReaderInterface> deviceProviders1 : driverManager1) {
            List<ECLVersionInfo> versionInfoList = deviceProviders1.getVersionInfos();
            if (versionInfoList != null) {
                singleList.addAll(versionInfoList);
            }
        }

        final Set<DeviceProvider<ECLPrinterInterface>> driverManager2 = commerceFactories.getConvergePrinters();
        for (DeviceProvider<ECLPrinterInterface> deviceProviders2 : driverManager2) {
            List<ECLVersionInfo> versionInfoList = deviceProviders2.getVersionInfos();
            if (versionInfoList != null) {
                singleList.addAll(versionInfoList);
            }
        }

        final Set<DeviceProvider<ECLCheckReaderInterface>> driverManager3 = commerceFactories.getConvergeCheckReaders();
        for (DeviceProvider<ECLCheckReaderInterface> deviceProviders3 : driverManager3) {
            List<ECLVersionInfo> versionInfoList = deviceProviders3.getVersionInfos();
            if (versionInfoList != null) {
                singleList.addAll(versionInfoList);
            }
        }

        return singleList;
    }

    /**
     * Reports only the first creator's supported types in iteration order. With no factories, a
     * null set or an empty set, it returns just Undefined; unlike createAccount, it guards against
     * a missing factory object.
     */
    public static EnumSet<ECLHostAccountType> getSupportedHostAccountType()
    {
        if (commerceFactories != null && commerceFactories.getAccountCreators() != null) {
            final Set<AccountCreator> creators = commerceFactories.getAccountCreators();
            Iterator<AccountCreator> iterator = creators.iterator();
            if (iterator.hasNext()) {
                final AccountCreator creator = iterator.next();
                return creator.getSupportedHostAccountTypes();
            } else {
                return EnumSet.of(ECLHostAccountType.Undefined);
            }
        }
        return EnumSet.of(ECLHostAccountType.Undefined);
    }


    public static ECCError initialize()
    {
        return ECLCommerce.initialize(ECLEnvironment.WINDOWS_DESKTOP);
    }

    /**
     * The environment is stored before logging so the log line shows the new value. Errors while
     * logging versions or properties are caught and logged so setup continues. An
     * UnsatisfiedLinkError from the TLV translator returns ECLTlvLibraryNotFound before the string
     * tables load; otherwise the result of loadStringTables is returned.
     */
    public static ECCError initialize(final ECLEnvironment environmentToUse)
    {
        logger.info("--------------------Commerce SDK--------------------");

        environment = environmentToUse;

        try {
            List<ECLVersionInfo> infos = getVersionInformation();
            for (ECLVersionInfo info : infos) {
                logger.info(info.toString());
            }
        }
        catch (Exception e) {
            logger.info("failed retrieving versions");
        }

        try {
            logger.info("Java Version: {}", System.getProperty("java.version"));
            logger.info("Java Vendor: {}", System.getProperty("java.specification.vendor"));
            logger.info("OS: {}", System.getProperty("os.name"));
            logger.info("OS Arch: {}", System.getProperty("os.arch"));
            logger.info("OS Version: {}", System.getProperty("os.version"));
            logger.info("User Language: {}", System.getProperty("user.language"));
            logger.info("User Region: {}", System.getProperty("user.region"));
            logger.info("Http UserAgent: {}", System.getProperty("http.agent"));
            logger.info("CSDK Environment : {}",environment);
        }
        catch (Exception e) {
            logger.info("Exception when logging system properties");
        }

        try {
            TlvDictionaryTranslator.initialize();
        }
        catch(UnsatisfiedLinkError e)
        {
            return new ECLCommerceError(ECLCommerceError.Codes.ECLTlvLibraryNotFound);
        }

        return StringTables.loadStringTables();
    }

    /**
     * Tags are checked first, and on an error initialization does not run. On success this goes
     * through the no-argument overload, so the environment is always WINDOWS_DESKTOP.
     */
    public static ECCError initialize(final Map<String, String> tagList) {
        ECCError result = replaceCustomTlvList(tagList);
        if(result != null) {
            return result;
        }
        return ECLCommerce.initialize();
    }

    /**
     * All or nothing: entries go into a new map, which replaces the current list only after every
     * key and value is non-empty and every key is in TlvTags.CUSTOMIZABLE_TAGS. The first bad
     * entry returns ECLUnableToInitialize and leaves the previous list in place.
     */
    public static ECCError replaceCustomTlvList(final Map<String, String> tagList) {
        final Map<String, String> listBuilder = new HashMap<>();
        if(tagList != null && !tagList.isEmpty()) {
            for(String key : tagList.keySet()) {
                if(key != null && !key.isEmpty() && tagList.get(key) != null && !tagList.get(key).isEmpty()) {
                    if(TlvTags.CUSTOMIZABLE_TAGS.contains(key) && !listBuilder.containsKey(key)) {
                        listBuilder.put(key, tagList.get(key));
                        logger.debug("adding tag to customTagList: {}", key);
                    } else {
                        logger.error("tag: {} not customizable", key);
                        return new ECLCommerceError(ECLCommerceError.Codes.ECLUnableToInitialize);
                    }
                } else {
                    logger.error("tagList missing values");
                    return new ECLCommerceError(ECLCommerceError.Codes.ECLUnableToInitialize);
                }
            }
            // Replaces rather than merges, so tags from an earlier call that are missing from this
            // map are dropped.
            customTagList = listBuilder;
        } else {
            logger.debug("tagList param was empty, clearing custom tag list");
            // Clears the existing map in place, so read-only views already handed out by
            // getCustomTlvList see it empty too.
            customTagList.clear();
        }
        return null;
    }

    /**
     * The view tracks the current map object: a later clear() shows through it, but a later
     * replacement by replaceCustomTlvList does not.
     */
    public static Map<String, String> getCustomTlvList() {
        return Collections.unmodifiableMap(customTagList);
    }
}
