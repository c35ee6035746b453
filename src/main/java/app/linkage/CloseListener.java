/*
 * Hides the dialog passed at construction each time an action event reaches this listener.
 */
package app.linkage;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseListener implements ActionListener
{
    final Dialog frame;
    
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        this.frame.setVisible(false);
    }
    
    CloseListener(final Dialog frame) {
        this.frame = frame;
    }
}
