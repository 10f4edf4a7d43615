/*
 * Checks the name and token fields of the account dialog, and when both pass, saves the token
 * encrypted through AccountStore (renaming also drops the entry under the selected account's old
 * name), closes the dialog and refreshes the screen. Each failed check
 * sets an error on the field at fault and leaves the dialog open.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.brirafen.client.MainActivity;

public final class SaveAccountListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final EditText nameField;
    public final EditText tokenField;
    public final boolean renaming;

    public SaveAccountListener(
            MainActivity activity,
            EditText nameField,
            EditText tokenField,
            boolean renaming,
            AlertDialog dialog) {
        this.activity = activity;
        this.nameField = nameField;
        this.tokenField = tokenField;
        this.renaming = renaming;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String name = nameField.getText().toString().trim();
        String token = tokenField.getText().toString().trim();
        // Both values are trimmed first, so input made only of whitespace counts as empty.
        if (name.isEmpty()) {
            nameField.setError("请输入名称");
        } else if (renaming || !activity.accounts.listAccounts().contains(name)) {
            if (token.isEmpty() || token.equals(name)) {
                tokenField.setError("请输入有效 Token，不能与名称相同");
            } else if (activity.ensureAllDisconnected()) {
                try {
                    String previous = activity.accounts.getSelectedAccount();
                    activity.accounts.saveAccount(name, token);
                    if (renaming && !previous.equals(name))
                        activity.accounts.prefs.edit().remove("account." + previous).apply();
                    dialog.dismiss();
                    activity.reloadAndRender();
                    activity.showToast("账号已保存");
                } catch (Exception e) {
                    activity.showToast("无法使用本机密钥保存账号");
                }
            }
        } else {
            nameField.setError("名称已存在");
        }
    }
}
