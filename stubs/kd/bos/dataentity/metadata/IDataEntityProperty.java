// Stand-in for the hosting ERP platform: a field of an entity, as the schema declares it.
package kd.bos.dataentity.metadata;

public class IDataEntityProperty {

	private final String name;
	private final String refEntity;

	/** refEntity: the base data a reference field points at, null for a plain field. */
	public IDataEntityProperty(String name, String refEntity) {
		this.name = name;
		this.refEntity = refEntity;
	}

	public String getName() {
		return name;
	}

	public String getRefEntity() {
		return refEntity;
	}
}
