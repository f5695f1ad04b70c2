package br.zalbetix.utils;

import java.io.File;

import oshi.SystemInfo;
import oshi.software.os.OperatingSystem;
import oshi.software.os.OperatingSystemVersion;

public class TspdMachine {

	SystemInfo systemInfo;
	
	public TspdMachine() {
		systemInfo = new SystemInfo();
	}
	
	/**
	 * Return properties of System to identify the Operating System 
	 */
	public synchronized String getOS(){
		OperatingSystem os = systemInfo.getOperatingSystem();
		OperatingSystemVersion version = os.getVersion();
	
		return os.getFamily() + " " + version.toString();
	}
	
	/**
	 * Return arch of System to identify the Operating System 32bits or 64bits
	 */
	public synchronized String getArquitetura(){
		if(getOS().toUpperCase().indexOf("WIN") >= 0){ 
			String arch = System.getenv("ProgramFiles(X86)");
			if(arch == null){
				return "x86";
			} else {
				return "x64";
			}
		}else{
			return System.getProperty("os.arch");
		}
	}
	
	/**
	 * Return properties of processor 
	 */
	public synchronized String getProcessor(){
		return systemInfo.getHardware().getProcessor().getName();
	}
	
	/**
	 * Return properties of logical processor count
	 */
	public synchronized Integer getLogicalProcessorCount(){
		return systemInfo.getHardware().getProcessor().getLogicalProcessorCount();
	}
	
	/**
	 * Return properties of physical processor count
	 */
	public synchronized Integer getPhysicalProcessorCount(){
		return systemInfo.getHardware().getProcessor().getPhysicalProcessorCount();
	}
	
	/**
	 * Return total memory in kilobytes
	 */
	public synchronized String getMemory(){
		return Long.toString(systemInfo.getHardware().getMemory().getTotal() / 1024);
	}
	
	public synchronized Long getMemoryLong(){
		return systemInfo.getHardware().getMemory().getTotal() / 1024;
	}
	
	/**
	 * Return hard drive size
	 */
	public synchronized String getHardDriveTotal(String drive){
		long valueBites = 0;
		String OS = getOS();
        if(OS.toUpperCase().indexOf("WIN") >= 0){
        	// Total em Mbytes
            valueBites = (new File(drive + ":").getTotalSpace() / 1024 / 1024);
        }else if ((OS.toUpperCase().indexOf("NIX") >= 0 || OS.toUpperCase().indexOf("NUX") >= 0 || OS.toUpperCase().indexOf("AIX") >= 0)) {
        	// Total em Mbytes
        	valueBites = (new File("/").getTotalSpace() / 1024 / 1024);
        }
		
		return Long.toString(valueBites);
	}
	
	/**
	 * Return size of hard drive free
	 */
	public synchronized String getHardDriveFree(String drive){
		long valueBites = 0;
		String OS = getOS();
        if(OS.toUpperCase().indexOf("WIN") >= 0){
        	// Total em Mbytes
            valueBites = (new File(drive + ":").getFreeSpace() / 1024 / 1024);
        }else if ((OS.toUpperCase().indexOf("NIX") >= 0 || OS.toUpperCase().indexOf("NUX") >= 0 || OS.toUpperCase().indexOf("AIX") >= 0)) {
        	// Total em Mbytes
        	valueBites = (new File("/").getFreeSpace() / 1024 / 1024);
        }
		
		return Long.toString(valueBites);
	}
}
