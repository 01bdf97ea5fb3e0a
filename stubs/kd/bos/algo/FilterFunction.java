// Stand-in for the hosting ERP platform: keeps the rows of a data set that pass.
package kd.bos.algo;

public interface FilterFunction {

	boolean test(Row row);
}
