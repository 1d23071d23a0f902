/*
 * Command that backs up, replaces and reloads the node list through
 * SystemconfigFile.nodeListReload; param is ignored and the result is returned.
 */
package com.altaza.clumped.systemconfig;

import com.altaza.framework.base.ICommand;

public class LoadNodeList2MemoryCmd implements ICommand<Boolean> {

	SystemconfigFile syscfgFile;
	
	public Boolean execute(String param) throws Exception {
		return syscfgFile.nodeListReload();
	}
	
	public void setSyscfgFile(SystemconfigFile syscfgFile) {
		this.syscfgFile = syscfgFile;
	}

}
