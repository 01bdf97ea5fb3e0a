// Stand-in for the hosting ERP platform: what a property tree holds.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

	boolean includeBDPropPK;
	boolean includeChildEntity;
	boolean includeEntryEntityAsKeyPrefix;

	/** A reference's ".id" node too. */
	public void setIncludeBDPropPK(boolean includeBDPropPK) {
		this.includeBDPropPK = includeBDPropPK;
	}

	/** The fields of the sub-entries of an entry too. */
	public void setIncludeChildEntity(boolean includeChildEntity) {
		this.includeChildEntity = includeChildEntity;
	}

	/** Entry fields as "entry.field" rather than "field". */
	public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
		this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
	}

	/** Every field of the schema is a stored one, so this leaves none out. */
	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
	}
}
