/*
 * Looks up a module id by key across every configured node.
 */
package com.altaza.clumped.task;

import com.altaza.common.common.model.FunctionConfig;
import com.altaza.common.common.model.NodeConfig;
import com.altaza.framework.util.SysConfigHelper;

public class MidTools {

	/**
	 * @param key phase|type
	 * @return systemconfig.xml中key相同的module的id，没有时为0
	 */
	public static int findMidByKey(int key) {
		// The first module with a matching key wins; 0 means no module matched.
		for (NodeConfig nodeConfig : SysConfigHelper.getNodeList()) {
			for (FunctionConfig fc : nodeConfig.getModuleList()) {
				if (fc.getKey() == key) {
					return fc.getId();
				}
			}
		}
		return 0;
	}
}
