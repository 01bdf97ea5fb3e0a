// Stand-in for the hosting ERP platform: builds the tree of an entity's selectable fields.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

	/** A node per field; a reference's node holds its base data's fields as "field.sub". */
	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		TreeNode root = new TreeNode(type.getName());
		addLevel(root, type, "", option, true);
		return root;
	}

	private static void addLevel(TreeNode parent, MainEntityType level, String prefix, PropTreeBuildOption option,
			boolean header) {
		for (IDataEntityProperty prop : level.getProperties()) {
			TreeNode node = new TreeNode(prefix + prop.getName());
			parent.getChildren().add(node);
			if (prop.getRefEntity() != null) {
				for (IDataEntityProperty sub : EntityMetadataCache.getDataEntityType(prop.getRefEntity()).getProperties()) {
					node.getChildren().add(new TreeNode(node.getId() + "." + sub.getName()));
				}
				if (option.includeBDPropPK) {
					node.getChildren().add(new TreeNode(node.getId() + ".id"));
				}
			}
		}
		for (MainEntityType entry : level.getEntries().values()) {
			if (header || option.includeChildEntity) {
				TreeNode node = new TreeNode(entry.getName());
				parent.getChildren().add(node);
				addLevel(node, entry, option.includeEntryEntityAsKeyPrefix ? entry.getName() + "." : "", option, false);
			}
		}
	}
}
