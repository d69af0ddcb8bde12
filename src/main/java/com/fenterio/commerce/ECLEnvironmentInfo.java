/*
 * Takes a one-time snapshot of the runtime environment and component versions and serves it from a
 * lazily created single instance. Construction reads a fixed set of JVM system properties, then
 * collects version lists from commerce-core, each factory, and any card readers, printers and
 * check readers. Both lists are built once in the constructor, and the getters return those same
 * list objects afterwards.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECLEnvironmentInfo {
    private static ECLEnvironmentInfo instance;
    private static final Logger log = LoggerFactory.getLogger(ECLEnvironmentInfo.class);
    public static final CommerceLogger logger = CommerceLogger.getLogger(log);

    /**
     * Queried in this order, so the runtime entries keep the same order.
     */
    private final String[] propertyNames = { "os.arch", "os.name", "os.version", "java.version", "java.vendor" };

    private CommerceFactories factories;
    private List<ECLRuntimeInfo> runtimeInfos;
    private List<ECLVersionInfo> componentVersions;

    /**
     * factories must be assigned before collectVersionInfos runs, because that method reads the
     * field.
     */
    private ECLEnvironmentInfo(CommerceFactories commerceFactories, ECLHostAccountType environmentType){
        this.factories = commerceFactories;
        this.runtimeInfos = collectRuntimeInformation();
        this.componentVersions = collectVersionInfos(environmentType);

    }

    private List<ECLRuntimeInfo> collectRuntimeInformation(){
        List<ECLRuntimeInfo> theList = new ArrayList<>();
        for (String property : propertyNames) {
            // System.getProperty returns null for an unset property, so an entry can carry a null
            // value.
            theList.add(new ECLRuntimeInfo(property, System.getProperty(property)));
        }
        return theList;
    }

    private List<ECLVersionInfo> collectVersionInfos(ECLHostAccountType type) {
    	// Called outside any try, so a failure here escapes the constructor and getInstance,
    	// unlike the device lookups below.
    	Set<List<ECLVersionInfo>> versionInfo = factories.getVersionInfo();
    	List<ECLVersionInfo> result = new ArrayList<>();
    	
    	// add commerce-core info first
    	result.add(new ECLVersionInfo("commerce-core", ECLCoreInformation.getVersion()));
    	// Factory lists are appended in the Set's iteration order.
    	for (List<ECLVersionInfo> factoryInfos : versionInfo) {
    		result.addAll(factoryInfos);
    	}
    	
    	// add card reader info if available
    	try {
	    	// Each device group has its own try, so a failing printer lookup still lets check
	    	// readers be listed; entries added before an exception stay in the result.
	    	Set<DeviceProvider<ECLCardReaderInterface>> readers = factories.getCardReaders();
	    	if (readers != null) {
		    	for (DeviceProvider<ECLCardReaderInterface> reader : readers) {
					List<ECLVersionInfo> reader_infos = reader.getVersionInfos();
					if (reader_infos != null) {
						result.addAll(reader_infos);
					}
		    	}
	    	}
    	}
    	catch (Exception e) {
    		logger.info("failed to get card reader info");
    	}

    	// add printer info if available
    	try {
	    	Set<DeviceProvider<ECLPrinterInterface>> printers = factories.getConvergePrinters();
	    	if (printers != null) {
		    	for (DeviceProvider<ECLPrinterInterface> printer : printers) {
					List<ECLVersionInfo> printer_infos = printer.getVersionInfos();
					if (printer_infos != null) {
						result.addAll(printer_infos);
					}
		    	}
	    	}
    	}
    	catch (Exception e) {
    		logger.info("failed to get printer info");
    	}
    	
    	// add check reader info if available
    	try {
	    	Set<DeviceProvider<ECLCheckReaderInterface>> readers = factories.getConvergeCheckReaders();
	    	if (readers != null) {
		    	for (DeviceProvider<ECLCheckReaderInterface> reader : readers) {
					List<ECLVersionInfo> reader_infos = reader.getVersionInfos();
					if (reader_infos != null) {
						result.addAll(reader_infos);
					}
		    	}
	    	}
    	}
    	catch (Exception e) {
    		logger.info("failed to get check reader info");
    	}

    	return result;
    }
    
    public List<ECLVersionInfo> getComponentVersions() {
    	return componentVersions;
    }
    
    public List<ECLRuntimeInfo> getRuntimeInformation() {
        return runtimeInfos;
    }

    /**
     * Case-insensitive, and the first match wins: "OS.NAME" finds the os.name entry, while an
     * unknown name returns null.
     */
    public ECLRuntimeInfo findRuntimeInformationForName(String name) {
        List<ECLRuntimeInfo> theList = getRuntimeInformation();
        for (ECLRuntimeInfo runtimeProperty : theList) {
            if (runtimeProperty.getName().equalsIgnoreCase(name)) {
                return runtimeProperty;
            }
        }
        return null;
    }

    /**
     * The arguments are used only by the first call; later calls return the existing instance and
     * ignore them.
     */
    protected static ECLEnvironmentInfo getInstance(CommerceFactories commerceFactories, ECLHostAccountType environmentType) {
        if (instance == null) {
            instance = new ECLEnvironmentInfo(commerceFactories, environmentType);
        }
        return instance;
    }
}
