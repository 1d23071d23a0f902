/*
 * Command that fetches the remote configuration into the temp file through
 * SystemconfigFile.xmlReload, ignoring param and returning the success flag.
 */
package com.altaza.clumped.systemconfig;

import com.altaza.framework.base.ICommand;

public class LoadXmlConfigCmd implements ICommand<Boolean> {

	SystemconfigFile syscfgFile;

	public Boolean execute(String param) throws Exception {
		return syscfgFile.xmlReload();
	}

	public void setSyscfgFile(SystemconfigFile syscfgFile) {
		this.syscfgFile = syscfgFile;
	}

}
