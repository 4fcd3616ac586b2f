/*
 * Runs a four-function calculator applet whose arithmetic is done by a remote board reached
 * through NetChannel. Digit buttons append text to one of two operand strings, operator buttons
 * pick the operator and move entry to the second operand, and = sends "operator,first,second" as
 * one line and shows the line received back. The fields operands, operand and operator hold the
 * entry shared by all handlers, and channel holds the link, which stays null until On succeeds.
 * start resets everything and disables every button except On, so On must be pressed before any
 * input; Off sends "." and closes the link. The rLCD toggle sends "#1" or "#0", and a Ctrl-click
 * on the unlabeled grid cell runs a repeated self-test on a separate thread, which synchronizes on
 * channel for each send and reply.
 */
package ralreza;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Implements ActionListener only for the ten digit buttons, which init registers on this applet;
 * every other control gets its own anonymous listener in initComponents.
 */
public class CalcAwtApplet extends Applet implements ActionListener {
    private JButton jButton0;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    private JButton jButton9;
    private JButton jButtonCanc;
    private JButton jButtonDiv;
    private JButton jButtonEqual;
    private JButton jButtonMin;
    private JButton jButtonMul;
    private JButton jButtonOn;
    private JButton jButtonPlus;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JToggleButton jToggleButtonRLCD;
    /**
     * Null while the calculator is off; On creates and connects it, while Off and stop close it
     * and set it back to null.
     */
    private NetChannel channel;
    /**
     * The two operands as typed decimal text, indexed by operand; each starts empty and digits are
     * appended, so pressing 1 then 2 gives "12".
     */
    private String [] operands;
    private int operand;
    /**
     * Null until an operator button is pressed, then one of "+", "-", "*" or "/"; only the last
     * one pressed is kept.
     */
    private String operator;
    
    /**
     * Initialization method that will be called after the applet is loaded
     * into the browser.
     */
    public void init() {
        System.out.println("init");
        channel = null;
        operand = 0; /* 0, 1 */
        operands = new String[2];
        operands[0] = "";
        operands[1] = "";
        operator = null;
        
        try {
            // invokeAndWait blocks until initComponents has run on the event dispatch thread, so
            // the buttons exist before the listeners below are added; any failure is only printed.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    initComponents();
                }
            });
            // Each digit button reports to this applet's actionPerformed, which appends the
            // button's action command (by default its text) to the current operand.
            jButton0.addActionListener(this);
            jButton1.addActionListener(this);
            jButton2.addActionListener(this);
            jButton3.addActionListener(this);
            jButton4.addActionListener(this);
            jButton5.addActionListener(this);
            jButton6.addActionListener(this);
            jButton7.addActionListener(this);
            jButton8.addActionListener(this);
            jButton9.addActionListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jToggleButtonRLCD = new JToggleButton();
        jButtonOn = new JButton();
        jButtonCanc = new JButton();
        jPanel3 = new JPanel();
        jButton7 = new JButton();
        jButton8 = new JButton();
        jButton9 = new JButton();
        jButtonDiv = new JButton();
        jButton4 = new JButton();
        jButton5 = new JButton();
        jButton6 = new JButton();
        jButtonMul = new JButton();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButtonMin = new JButton();
        jButton0 = new JButton();
        jLabel2 = new JLabel();
        jButtonEqual = new JButton();
        jButtonPlus = new JButton();

        // The display label goes on top and the controls below it; the keypad grid is filled row
        // by row in the order components are added.
        setLayout(new BorderLayout(0, 2));

        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("0");
        jLabel1.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        add(jLabel1, BorderLayout.NORTH);

        jPanel1.setLayout(new BorderLayout());

        jPanel2.setLayout(new FlowLayout(FlowLayout.RIGHT));

        jToggleButtonRLCD.setText("rLCD");
        jToggleButtonRLCD.setToolTipText("Enable/Disable remote display");
        jToggleButtonRLCD.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jToggleButtonRLCDActionPerformed(evt);
            }
        });

        jPanel2.add(jToggleButtonRLCD);

        jButtonOn.setText("On");
        jButtonOn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOnActionPerformed(evt);
            }
        });

        jPanel2.add(jButtonOn);

        jButtonCanc.setText("C");
        jButtonCanc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancActionPerformed(evt);
            }
        });

        jPanel2.add(jButtonCanc);

        jPanel1.add(jPanel2, BorderLayout.NORTH);

        // Cells in add order: 7 8 9 /, then 4 5 6 *, then 1 2 3 -, then 0, the textless jLabel2, =
        // and +.
        jPanel3.setLayout(new GridLayout(4, 4, 2, 2));

        jButton7.setText("7");
        jPanel3.add(jButton7);

        jButton8.setText("8");
        jPanel3.add(jButton8);

        jButton9.setText("9");
        jPanel3.add(jButton9);

        jButtonDiv.setText("/");
        jButtonDiv.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDivActionPerformed(evt);
            }
        });

        jPanel3.add(jButtonDiv);

        jButton4.setText("4");
        jPanel3.add(jButton4);

        jButton5.setText("5");
        jPanel3.add(jButton5);

        jButton6.setText("6");
        jPanel3.add(jButton6);

        jButtonMul.setText("*");
        jButtonMul.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonMulActionPerformed(evt);
            }
        });

        jPanel3.add(jButtonMul);

        jButton1.setText("1");
        jPanel3.add(jButton1);

        jButton2.setText("2");
        jPanel3.add(jButton2);

        jButton3.setText("3");
        jPanel3.add(jButton3);

        jButtonMin.setText("-");
        jButtonMin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonMinActionPerformed(evt);
            }
        });

        jPanel3.add(jButtonMin);

        jButton0.setText("0");
        jPanel3.add(jButton0);

        // jLabel2 has no text, so it shows as an empty cell between 0 and =; clicking it is the
        // only way to start the self-test.
        jLabel2.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jLabel2MouseClicked(evt);
            }
        });
        jPanel3.add(jLabel2);

        jButtonEqual.setText("=");
        jButtonEqual.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEqualActionPerformed(evt);
            }
        });

        jPanel3.add(jButtonEqual);

        jButtonPlus.setText("+");
        jButtonPlus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlusActionPerformed(evt);
            }
        });

        jPanel3.add(jButtonPlus);

        jPanel1.add(jPanel3, BorderLayout.CENTER);

        add(jPanel1, BorderLayout.CENTER);

    }//GEN-END:initComponents

    private void jToggleButtonRLCDActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jToggleButtonRLCDActionPerformed
        String command;

        // The toggle's selection has already changed when the action fires, so a selected button
        // means remote display was just switched on.
        if (jToggleButtonRLCD.getModel().isSelected()) {
            command = "#1"; /* 1 = ENABLE */
        }
        else {
            command = "#0"; /* 0 = DISABLE */
        }

        try {
            String res;
            // test() may share this channel from its own thread: one round trip at a time.
            synchronized (channel) {
                channel.sendMessage(command);
                res = channel.receiveAck();
            }
            // The reply is only printed; the display keeps showing the current entry.
            System.out.println("Ack = " + res);
        } catch (Exception e) {
            e.printStackTrace();
            jLabel1.setText("NETWORK ERROR! :-(");
        }
    }//GEN-LAST:event_jToggleButtonRLCDActionPerformed

    private void jLabel2MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jLabel2MouseClicked
        System.out.print("Test ..."); //DEBUG-ONLY
        // Plain clicks only print. A Ctrl-click runs test on a new thread, so its round trips,
        // each allowed up to the 20 s read timeout NetChannel sets, do not block the event
        // dispatch thread.
        if (evt.isControlDown()) {
            System.out.println("start");
            new Thread (new Runnable() {
                public void run() {
                    test();
                }
            }).start();
        }
    }//GEN-LAST:event_jLabel2MouseClicked

    private void jButtonEqualActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEqualActionPerformed
        // Without an operator there is nothing to send, and the entry stays as it is.
        if (null == operator) {
            return;
        }
        // For 12 + 5 this builds "+,12,5"; an empty second operand is sent as it stands, giving
        // "+,12,".
        String command =
                operator + "," + operands[0] + "," + operands[1];

        try {
            String res;
            synchronized (channel) {
                channel.sendMessage(command);
                res = channel.receiveAck();
            }
            System.out.println("Ack = " + res);
            // The reply is shown and the entry is cleared, so the next digit starts a fresh first
            // operand instead of continuing from the result.
            jLabel1.setText(res);
            operands[0] = "";
            operands[1] = "";
            operand     = 0;
            operator = null;
        } catch (Exception e) {
            e.printStackTrace();
            jLabel1.setText("NETWORK ERROR! :-(");
        }
    }//GEN-LAST:event_jButtonEqualActionPerformed

    private void jButtonPlusActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlusActionPerformed
        // Choosing an operator moves entry to the second operand; another operator pressed
        // afterwards only replaces this one. Minus, multiply and divide below work the same way.
        operator = "+";
        operand = 1;
        updateDisplay();
    }//GEN-LAST:event_jButtonPlusActionPerformed

    private void jButtonMinActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonMinActionPerformed
        operator = "-";
        operand = 1;
        updateDisplay();
    }//GEN-LAST:event_jButtonMinActionPerformed

    private void jButtonMulActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonMulActionPerformed
        operator = "*";
        operand = 1;
        updateDisplay();
    }//GEN-LAST:event_jButtonMulActionPerformed

    private void jButtonDivActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDivActionPerformed
        operator = "/";
        operand = 1;
        updateDisplay();
    }//GEN-LAST:event_jButtonDivActionPerformed

    private void jButtonCancActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancActionPerformed
        // Clears the entry without touching the link, so the display redraws as "0".
        operands[0] = "";
        operands[1] = "";
        operand     = 0;
        operator = null;
        updateDisplay();
    }//GEN-LAST:event_jButtonCancActionPerformed

    private void jButtonOnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOnActionPerformed
        // The button text doubles as the power state: "On" means there is no link yet, so this
        // branch connects.
        if ("On".compareTo(jButtonOn.getText()) == 0) {
            try {
                // The board is reached on the host the applet page was loaded from.
                String sHost = this.getDocumentBase().getHost();
                // setNetChannel closes any previous channel first; connect must come after it,
                // because setNetChannel disconnects a channel that is already connected.
                setNetChannel(new NetChannel(sHost));
                channel.connect();
                enableUI (true);
                jButtonOn.setText("Off");
                // Lays the panel out again after the button text changes from On to Off.
                validate();
            } catch (Exception e) {
                // If creating or connecting the channel throws, the keypad stays disabled and the
                // button still reads On, so the user can press it again.
                jLabel1.setText("Error: unable to conenct the board.");
                System.out.println("Network Error");
                e.printStackTrace();
            }
        }
        else {
            try {
                // "." is sent before closing, the same sequence test uses to end a link it opened
                // itself; if sending throws, the remaining steps are skipped.
                channel.sendMessage(".");
                channel.disconnect();
                channel = null;
                enableUI (false);
                jButtonOn.setText("On");
            } catch (IOException ex) {
                System.out.println("Network Error");
                ex.printStackTrace();
            }
        }        
    }//GEN-LAST:event_jButtonOnActionPerformed

    /**
     * Sets the enabled state of the keypad, C and rLCD; the On button is left out so it can always
     * be pressed.
     */
    public void enableUI(boolean bEnable) {
        jButton0.setEnabled(bEnable);
        jButton1.setEnabled(bEnable);
        jButton2.setEnabled(bEnable);
        jButton3.setEnabled(bEnable);
        jButton4.setEnabled(bEnable);
        jButton5.setEnabled(bEnable);
        jButton6.setEnabled(bEnable);
        jButton7.setEnabled(bEnable);
        jButton8.setEnabled(bEnable);
        jButton9.setEnabled(bEnable);
        jButtonCanc.setEnabled(bEnable);
        jButtonDiv.setEnabled(bEnable);
        jButtonMul.setEnabled(bEnable);
        jButtonMin.setEnabled(bEnable);
        jButtonPlus.setEnabled(bEnable);
        jButtonEqual.setEnabled(bEnable);
        jToggleButtonRLCD.setEnabled(bEnable);
    }
    /**
     * Replaces the current channel, closing the old one first; a channel passed in already
     * connected is disconnected, so callers connect after this call.
     */
    public void setNetChannel(NetChannel channel) {
        if (null != this.channel) {
            this.channel.disconnect();
        }

        this.channel = channel;

        if (this.channel.isConnected()) {
            this.channel.disconnect();
        }
    }

    /**
     * Builds the display from the entry: "12", then "12+5" once an operator is chosen, or just "+"
     * if an operator was pressed before any digit; an empty entry shows "0".
     */
    private void updateDisplay() {
        String txt = operands[0];

        if (null != operator) {
            txt += operator + operands[1];
        }

        if ("".equalsIgnoreCase(txt)) {
            txt = "0";
        }
        jLabel1.setText(txt);
    }

    /**
     * Restores the power-off state: empty entry, no operator, the button reading On and the keypad
     * disabled. It does not close the channel; stop does that.
     */
    private void resetUI() {
        operand     = 0;
        operands    = new String[2];
        operands[0] = "";
        operands[1] = "";
        operator    = null;        
        jButtonOn.setText("On");
        enableUI (false);
        updateDisplay();
    }

    private void test() {
        jLabel1.setText("Test in progres ...");
        
        final String cmd = "+,12,1";
        final String ack = "13";
        // Taken once: if the applet was already connected, every trip reuses its channel;
        // otherwise each trip opens and closes its own link.
        boolean bIsConnected = (null != channel) && channel.isConnected();
        int n;
        try {
            // The first operand is the repeat count, entered in decimal before the Ctrl-click. An
            // empty count fails the test, and a count of n gives n round trips.
            n = Integer.parseInt(operands[0]);
            // A negative count is used as its absolute value.
            if (0 > n) n *= -1;
            while (n-- > 0) {
                if (!bIsConnected) {
                    String sHost = this.getDocumentBase().getHost();
                    setNetChannel(new NetChannel(sHost));
                    channel.connect();
                }

                String res;
                synchronized (channel) {
                    channel.sendMessage(cmd);
                    res = channel.receiveAck();
                }
                System.out.println (res); // DEBUG-ONLY
                // The reply is trimmed and compared with "13" ignoring case; any other reply is
                // thrown with the reply as its message, ending the loop in the catch below.
                if (!res.trim().equalsIgnoreCase(ack)) {
                    throw new Exception (res);
                }

                // Closes the link this trip opened, so the next trip opens a new one.
                if (!bIsConnected) {
                    channel.sendMessage(".");
                    channel.disconnect();
                    channel = null;
                }
            }
        } catch (Exception e) {
            System.out.println ("Test failed!");
            e.printStackTrace();
            n = 0;
            // A link that this test opened is closed on failure too.
            if (!bIsConnected && null != channel && channel.isConnected()) {
                channel.disconnect();
                channel = null;
            }
        }
        // The loop ends with n at -1, and a failure sets it to 0.
        jLabel1.setText(0 > n ? "Test done." : "Test failed!");
    }
    
    /**
     * Method called by the browser or applet viewer to inform this applet that
     * it should stop its execution. It informs the user that the applet has
     * been stopped.
     */
    public void stop() {
        System.out.println("stop.");
        // Closes a live link and drops it. Because start resets the UI, On must be pressed again
        // after the applet resumes.
        if (null != channel) {
            if (channel.isConnected()) {
                channel.disconnect();
            }
            channel = null;
        }
    }
        
    /**
     * Method called by the browser or applet viewer to inform this applet
     * that execution should start or be resumed.
     */
    public void start() {
        System.out.println("start.");
        // resetUI shows "0", which the version text then replaces until the next key press or
        // error updates the display.
        resetUI();
        jLabel1.setText(version);
    }

    public void actionPerformed(ActionEvent e) {
        // Appends the digit to whichever operand is being entered; with operand 1, pressing 5
        // after "12+" shows "12+5".
        operands[operand] += e.getActionCommand();
        updateDisplay();
    }
    
    /**
     * Set when the object is created, so it is already available when start shows it.
     */
    private final String version = "v1.2";
}
