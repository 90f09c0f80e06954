// Stand-in for the platform's bill show parameter: how a bill form is opened (its custom parameters).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
