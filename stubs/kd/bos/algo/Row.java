// Stand-in for the hosting ERP platform: a row of a data set.
package kd.bos.algo;

public interface Row {

	String getString(String field);
}
