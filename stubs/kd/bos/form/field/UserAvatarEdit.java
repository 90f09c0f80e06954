// Stand-in for the platform's user avatar editor: shows the picture of the user a basedata field names.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class UserAvatarEdit extends FieldEdit {
    public UserAvatarEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The user field whose user the avatar shows. */
    public void setRefBasedataProp(String field) {
        host.FormView.state(getView(), getKey(), "user", field);
    }
}
