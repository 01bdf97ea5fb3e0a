// Stand-in for the hosting ERP platform's sign-in and permission service: the orgs that the signed-in
// user may view, per entity, as the host sets them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionServiceHelper {

	private static final Map<String, List<Long>> VIEW_ORGS = new HashMap<>();

	public static void setViewOrgs(String entityKey, List<Long> orgIds) {
		VIEW_ORGS.put(entityKey, orgIds);
	}

	public static List<Long> getViewOrgs(String entityKey) {
		return VIEW_ORGS.getOrDefault(entityKey, new ArrayList<>());
	}
}
