/*
 * Reads the view org ids straight from PermissionServiceHelper; SouBidExample fills these lists
 * for sou_bidbill and pur_order through setViewOrgs.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {

	/**
	 * The ids of the orgs whose bills of that entity the signed-in user may view.
	 */
	public static List<Long> getAllPurViewPermissionOrgs(String entityKey) {
		return PermissionServiceHelper.getViewOrgs(entityKey);
	}
}
