// Stand-in for the host platform: the submit-and-new operation of a bill form.
package kd.bos.entity.operate;

public class SubmitAndNew extends Submit {
}
