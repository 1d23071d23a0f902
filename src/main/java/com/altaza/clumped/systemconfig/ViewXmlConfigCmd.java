/*
 * Command that returns the temp configuration text from SystemconfigFile.viewXml with lines joined
 * by <br>. main calls viewXml on a new, unconfigured instance whose save path is empty.
 */
package com.altaza.clumped.systemconfig;

import com.altaza.framework.base.ICommand;

public class ViewXmlConfigCmd implements ICommand<String> {

	SystemconfigFile syscfgFile;

	public String execute(String param) throws Exception {
		return syscfgFile.viewXml();
	}


	public void setSyscfgFile(SystemconfigFile syscfgFile) {
		this.syscfgFile = syscfgFile;
	}
	
	
	public static void main(String[] args) {
		
		new SystemconfigFile().viewXml();
		
	}

}
