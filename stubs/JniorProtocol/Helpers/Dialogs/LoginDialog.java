// Stand-in for the absent JniorProtocol client library: the modal dialog that asks for a user name and
// a password. getResult() is 1 when Login was pressed, 0 otherwise.
package JniorProtocol.Helpers.Dialogs;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {
    public static final int RET_CANCEL = 0;
    public static final int RET_LOGIN = 1;

    private int m_result = RET_CANCEL;
    private final JTextField m_username = new JTextField(16);
    private final JPasswordField m_password = new JPasswordField(16);

    public LoginDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public LoginDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        setTitle("Login");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Container base = getContentPane();
        base.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 8, 6, 8);
        c.anchor = GridBagConstraints.WEST;
        base.add(new JLabel("User name:"), c);
        c.gridx = 1;
        base.add(m_username, c);
        c.gridx = 0;
        c.gridy = 1;
        base.add(new JLabel("Password:"), c);
        c.gridx = 1;
        base.add(m_password, c);

        JButton login = new JButton("Login");
        JButton cancel = new JButton("Cancel");
        login.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(RET_LOGIN);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(RET_CANCEL);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(login);
        buttons.add(cancel);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.EAST;
        base.add(buttons, c);
        getRootPane().setDefaultButton(login);
        pack();
    }

    private void close(int result) {
        m_result = result;
        setVisible(false);
        dispose();
    }

    public int getResult() {
        return m_result;
    }

    public String getUsername() {
        return m_username.getText();
    }

    public String getPassword() {
        return new String(m_password.getPassword());
    }

    // Centres the dialog over its parent, or on the screen when the parent is not showing.
    public void centerParent() {
        Container parent = getParent();
        if (parent == null || !parent.isShowing()) {
            setLocationRelativeTo(null);
            return;
        }
        Point base = parent.getLocationOnScreen();
        Dimension size = parent.getSize();
        Dimension own = getSize();
        setLocation(base.x + Math.max(0, (size.width - own.width) / 2), base.y + Math.max(0, (size.height - own.height) / 2));
    }
}
