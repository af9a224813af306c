/* Stand-in for the host platform: reads design metadata. */
package kd.bos.metadata.dao;

public class MetadataReader {

	public String loadIdByNumber(String number, MetaCategory category) {
		return MetadataDao.getIdByNumber(number, category);
	}
}
