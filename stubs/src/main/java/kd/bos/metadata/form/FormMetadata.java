// Stand-in for the host platform: the design metadata of a form.
package kd.bos.metadata.form;

public class FormMetadata {
}
