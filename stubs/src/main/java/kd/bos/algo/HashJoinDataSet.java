/* Stand-in for the host platform: a join of a DataSet with a HashTable being set up: selectLeftFields(...), finish(). */
package kd.bos.algo;

public interface HashJoinDataSet {

	HashJoinDataSet selectLeftFields(String[] leftFields);

	DataSet finish();
}
