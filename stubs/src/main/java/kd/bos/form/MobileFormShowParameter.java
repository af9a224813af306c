/* Stand-in for the host platform: what a mobile form is shown with. */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
