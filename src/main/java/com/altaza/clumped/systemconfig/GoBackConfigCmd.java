/*
 * Command that restores the configuration from its backup through SystemconfigFile.goback and
 * returns its success flag; param is ignored.
 */
package com.altaza.clumped.systemconfig;

import com.altaza.framework.base.ICommand;

public class GoBackConfigCmd implements ICommand<Boolean> {

	SystemconfigFile syscfgFile;
	
	public Boolean execute(String param) throws Exception {
		return syscfgFile.goback();
	}

	public void setSyscfgFile(SystemconfigFile syscfgFile) {
		this.syscfgFile = syscfgFile;
	}

}
