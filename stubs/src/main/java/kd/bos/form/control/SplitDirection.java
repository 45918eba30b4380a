// Stand-in for the host platform: which side of a split container folds.
package kd.bos.form.control;

public enum SplitDirection {
    right
}
