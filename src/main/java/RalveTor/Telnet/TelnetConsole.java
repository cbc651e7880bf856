package RalveTor.Telnet;

import JniorProtocol.Helpers.Dialogs.LoginDialog;
import JniorProtocol.Helpers.Telnet.TelnetListener;
import JniorProtocol.Helpers.Telnet.TelnetProtocol;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public class TelnetConsole extends JPanel implements TelnetListener {
    
    
    private Jr310Main m_main;
    private TelnetProtocol m_tlnt;
    private String m_ip, m_username, m_password;
    private boolean logged_in = false; 
    private boolean loginSent=false;
    
    public TelnetConsole(Jr310Main mMain) {
        initComponents();
        m_main = mMain;
    }
    
    public void connect(final String ip, String username, String password) {
        
        txt_terminal.requestFocus(); //set focus on page
        if (m_tlnt!=null) { //Already trying to connect
            return;
        }
        m_ip = ip; //save the ip address
        
        m_main.m_details.setStatusText("Command Line Connecting..."); //show connecting message
        m_main.m_blur.setVisibleWithLock(true, this);
        
        txt_terminal.setEditable(false); //Disable user interaction while tyring to connect
        
        if (username.equals("") || password.equals("")) {
            final Window parent = SwingUtilities.getWindowAncestor(this);
            
            LoginDialog dialog;
            if (parent instanceof Frame) {
                dialog = new LoginDialog((Frame)parent, true); 
            } else {
                dialog = new LoginDialog((Dialog)parent, true);
            }
            dialog.centerParent();
            dialog.setVisible(true);
            if (dialog.getResult() == LoginDialog.RET_LOGIN) {
                username = dialog.getUsername();
                password = dialog.getPassword();
            } else {
                m_main.m_blur.setVisibleWithLock(false, this);
                return;
            }
            
        }
        
        m_username = username;
        m_password = password;
        txt_terminal.setText("");
        Thread connect_thread = new Thread(new Runnable() { //create a worker thread
            public void run() {
                loginSent = false;
                m_tlnt = new TelnetProtocol(m_ip); //start the connection to the host
                m_tlnt.addTelnetListener(TelnetConsole.this);
                
                btnConnect.setEnabled(false);
                btnDisconnect.setEnabled(true);
                btnClearWindow.setEnabled(true);
                
                m_main.m_blur.setVisibleWithLock(false, TelnetConsole.this);
            }
        });
        connect_thread.start(); //start worker thread        
    }
    
    public void disconnect() {
        if (m_tlnt!=null) {
            try {
                m_tlnt.disconnect();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            m_tlnt = null;
            
            btnConnect.setEnabled(true);
            btnDisconnect.setEnabled(false);
            btnClearWindow.setEnabled(false);
            btnHelp.setEnabled(false);
        }
    }
    
    public void GetResponse(String response, boolean flush) {
        Message(response);
        if  ( response.lastIndexOf("login:")>=0 && m_username!=null ) {  
            if  (!loginSent)  {  
                m_tlnt.send(m_username + '\r');
            } else {
                txt_terminal.setEditable(true);        
            }
        } else if ( response.lastIndexOf("password:")>=0 && m_password!=null ) {
            if  (!loginSent) {           
                m_tlnt.send(m_password + '\r');
                loginSent = true;
            } else { //loginSent==true        
                txt_terminal.setEditable(true);        
            }   
        } else if ( response.lastIndexOf("/>")>=0 ) {
            logged_in = true;
                    
            txt_terminal.setEditable(true);        
            btnHelp.setEnabled(true);        
            txt_terminal.requestFocus();
        }
    }
    
    public void Message(String line){   
        if ( line.compareTo("")==0 ) return;
        
        try {    
            int linecount =txt_terminal.getLineCount();
            int linestartoff = txt_terminal.getLineStartOffset(linecount-1);
            int linesendoff = txt_terminal.getLineEndOffset(linecount-1);
            
            if (line.length()>1 && linesendoff>linestartoff && line.charAt(0)=='\r' && line.charAt(1)!='\n') {
                if (linestartoff+line.length()<linesendoff) {
                    linesendoff = linestartoff+line.length();
                }
                txt_terminal.replaceRange(line, linestartoff, linesendoff);                    
            } else if (line.indexOf("\b")>=0) {
                for ( int i=0; i<line.length(); i++ ){
                    if ( line.charAt(i)=='\b' ) {
                        txt_terminal.setSelectionStart( txt_terminal.getText().length()-1 );
                        txt_terminal.setSelectionEnd( txt_terminal.getText().length() );
                        txt_terminal.replaceSelection( "" );
                    } else {
                        txt_terminal.append(String.valueOf(line.charAt(i)));
                    } 
                }
            } else { 
                txt_terminal.append(line);
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }    
        txt_terminal.setSelectionStart( txt_terminal.getText().length() );
    }
    
    
    private void initComponents() {
                                               
        jPanel15 = new JPanel();
        jScrollPane1 = new JScrollPane();
        txt_terminal = new JTextArea();
        jPanel1 = new JPanel();
        btnConnect = new JButton();
        btnDisconnect = new JButton();
        btnClearWindow = new JButton();
        btnHelp = new JButton();

        setLayout(new BorderLayout());

        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                formFocusGained(evt);
            }
        });

        jPanel15.setLayout(new BorderLayout());

        txt_terminal.setFont(new Font("Courier New", Font.PLAIN, 12));
        txt_terminal.setMargin(new Insets(5, 5, 5, 5));
        txt_terminal.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txt_terminalKeyPressed(evt);
            }
            public void keyTyped(KeyEvent evt) {
                txt_terminalKeyTyped(evt);
            }
        });
        txt_terminal.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                txt_terminalMouseClicked(evt);
            }
        });

        jScrollPane1.setViewportView(txt_terminal);

        jPanel15.add(jScrollPane1, BorderLayout.CENTER);

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        btnConnect.setBackground(new Color(230, 230, 230));
        btnConnect.setText("Connect");
        btnConnect.setEnabled(false);
        btnConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });
        jPanel1.add(btnConnect);

        btnDisconnect.setBackground(new Color(230, 230, 230));
        btnDisconnect.setText("Disconnect");
        btnDisconnect.setEnabled(false);
        btnDisconnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDisconnectActionPerformed(evt);
            }
        });
        jPanel1.add(btnDisconnect);

        btnClearWindow.setBackground(new Color(230, 230, 230));
        btnClearWindow.setText("Clear Window");
        btnClearWindow.setEnabled(false);
        btnClearWindow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearWindowActionPerformed(evt);
            }
        });
        jPanel1.add(btnClearWindow);

        btnHelp.setBackground(new Color(230, 230, 230));
        btnHelp.setText("Help");
        btnHelp.setEnabled(false);
        btnHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnHelpActionPerformed(evt);
            }
        });
        jPanel1.add(btnHelp);

        jPanel15.add(jPanel1, BorderLayout.NORTH);

        add(jPanel15, BorderLayout.CENTER);

    }

    private void btnConnectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnConnectActionPerformed
        connect(m_ip, m_username, m_password);
    }//GEN-LAST:event_btnConnectActionPerformed

    private void btnDisconnectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDisconnectActionPerformed
        m_tlnt.send("quit\r");
        disconnect();
    }//GEN-LAST:event_btnDisconnectActionPerformed

    public void SendRedirect(String shellcommand) {
        // IAC WONT ECHO, the command, then IAC WILL ECHO
        m_tlnt.send( String.valueOf((char)(0xff)) 
                + String.valueOf((char)(0xfc)) 
                + String.valueOf((char)(0x01)) 
                + shellcommand + '\r' 
                + String.valueOf((char)(0xff)) 
                + String.valueOf((char)(0xfb)) 
                + String.valueOf((char)(0x01)) );
    }
    
    private void formFocusGained(FocusEvent evt) {//GEN-FIRST:event_formFocusGained
        txt_terminal.requestFocus(); 
    }//GEN-LAST:event_formFocusGained

    private void txt_terminalKeyPressed(KeyEvent evt) {//GEN-FIRST:event_txt_terminalKeyPressed
        if (!txt_terminal.isEditable()) return;
        char k = evt.getKeyChar();
        if (m_tlnt!=null && m_tlnt.isConnected()) {
            if ( k=='\n' ) {
                m_tlnt.send("\r");
            } else if ( evt.getKeyCode()==KeyEvent.VK_UP ) {
                m_tlnt.send(String.valueOf((char)(0x1b)) + "[A");
            } else if ( evt.getKeyCode()==KeyEvent.VK_DOWN ) {
                m_tlnt.send(String.valueOf((char)(0x1b)) + "[B");
            } else if ( evt.getKeyCode()==KeyEvent.VK_RIGHT ) {
                m_tlnt.send(String.valueOf((char)(0x1b)) + "[C");
            } else if ( evt.getKeyCode()==KeyEvent.VK_LEFT ) {
                m_tlnt.send(String.valueOf((char)(0x1b)) + "[D");
            } else if ( evt.getKeyCode()<128 && evt.getKeyCode()!=KeyEvent.VK_SHIFT && k!=KeyEvent.CHAR_UNDEFINED ){
                m_tlnt.send(Character.toString(k));
            } 
        }
        evt.setKeyChar('\u0000'); //clears the key char so the text area does not insert it    
        evt.consume();
    }//GEN-LAST:event_txt_terminalKeyPressed

    private void btnClearWindowActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearWindowActionPerformed
        if(m_tlnt!=null && m_tlnt.isConnected()) {
            txt_terminal.setText("");
            m_tlnt.send("\r");
        }
    }//GEN-LAST:event_btnClearWindowActionPerformed

    private void btnHelpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnHelpActionPerformed
        if (m_tlnt!=null && m_tlnt.isConnected()) {
            m_tlnt.send("help\r");
        }
    }//GEN-LAST:event_btnHelpActionPerformed
    
    private void txt_terminalMouseClicked(MouseEvent evt) {//GEN-FIRST:event_txt_terminalMouseClicked
        txt_terminal.setSelectionStart( txt_terminal.getText().length() );
    }//GEN-LAST:event_txt_terminalMouseClicked

    private void txt_terminalKeyTyped(KeyEvent evt) {//GEN-FIRST:event_txt_terminalKeyTyped
        if (!txt_terminal.isEditable()) return;         
        evt.setKeyChar('\u0000'); //clears the key char so the text area does not insert it     
    }//GEN-LAST:event_txt_terminalKeyTyped
    
    public void connectionLost(EventObject e) {
        txt_terminal.append("\r\n\r\n\r\nConnection to host lost."); //Display connection lost message
        disconnect();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnClearWindow;
    private JButton btnConnect;
    private JButton btnDisconnect;
    private JButton btnHelp;
    private JPanel jPanel1;
    private JPanel jPanel15;
    private JScrollPane jScrollPane1;
    private JTextArea txt_terminal;
    // End of variables declaration//GEN-END:variables
    
}
