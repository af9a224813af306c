/* Stand-in for the host platform: a join of two DataSets being set up: on(...), select(...), finish(). */
package kd.bos.algo;

public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	DataSet finish();
}
