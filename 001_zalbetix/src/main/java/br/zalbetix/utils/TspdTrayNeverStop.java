/*
 * Puts the application into the system tray with an icon and two menu items, "Exibir" and
 * "Encerrar". Clicking the icon, or choosing "Exibir", removes the icon and shows the main window
 * again. "Encerrar" first requires the controller's password check and a Yes answer. It then logs
 * the shutdown, deactivates the service through the controller, uploads the logs unless running
 * under JUnit, removes the icon, defragments the database and exits the JVM.
 */
package br.zalbetix.utils;

import br.zalbetix.amazon.log.TspdAmazonS3;
import br.zalbetix.database.TspdCleanUpDataBase;
import br.zalbetix.gui.desktop.MainGuiController;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Level;

public abstract class TspdTrayNeverStop {
	
	/**
	 * Computed once when the class loads and used only to skip the log upload during tests.
	 */
	static boolean isTestClass = false;
	
	static {
		isTestClass = TspdUtils.isJUnitTest();
	}

	public static void createTray (final JFrame aMainGUI, final MainGuiController aMainGUIController, final JButton aBotaAtivar) {
		PopupMenu trayPopupMenu = new PopupMenu();
	    
        Image image = new ImageIcon(System.getProperty("user.dir") + "/resources/icons/never-stop.png").getImage();
        final TrayIcon trayIcon = new TrayIcon(image);
        trayIcon.setImageAutoSize(true);
        trayIcon.setToolTip("Manager NeverStop " + TspdUtils.getVersaoAtualNeverStop());
	    final SystemTray tray = SystemTray.getSystemTray();
	    
        MenuItem open = new MenuItem("Exibir");
        MenuItem close = new MenuItem("Encerrar");
	    
	    trayPopupMenu.add(open);
	    trayPopupMenu.addSeparator();
	    trayPopupMenu.add(close);
	    
	    trayIcon.setPopupMenu(trayPopupMenu);
	    
        // If the tray rejects the icon, the method returns before any listener is registered, so
        // the window can no longer be restored from the tray.
        try {
            tray.add(trayIcon);
            trayIcon.displayMessage("Manager NeverStop", "Minimizado para bandeja.", TrayIcon.MessageType.INFO);
        } catch (AWTException ex) {
            // Do nothing
            return;
        }
       
        trayIcon.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
            	// The icon is removed whenever the window is shown again.
            	tray.remove(trayIcon);
            	aMainGUI.setVisible(true);
            }

        });
        
        open.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
            	tray.remove(trayIcon);
            	aMainGUI.setVisible(true);
			}
        	
        });
        
        close.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing happens unless the password check passes and the user confirms.
				if (aMainGUIController.isSenhaSegurancaValida()) {
					if (JOptionPane.showConfirmDialog(null, "Deseja realmente finalizar o Manager Neverstop?", null, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION) {
						// Desativa servico ao fechar Gerenciador
						TspdLog.log("TspdTrayNeverStop","Manager NeverStop finalizado pela bandeja.", Level.INFO);
		            	// comandoBotao receives the button labelled "Desativar", which matches the
		            	// deactivation described above.
		            	aBotaAtivar.setText("Desativar");
						aMainGUIController.comandoBotao(aBotaAtivar);
						if (!isTestClass) {
							sendLog();
						}
		            	tray.remove(trayIcon);
		            	// ao fechar o manager realiza defrag
		            	new TspdCleanUpDataBase().Defrag();
						// Ends the JVM once the defragmentation returns, without waiting for the
						// upload thread started by sendLog.
						System.exit(0);
					}
				}
			}
        	
        });
	}
	
	private static void sendLog () {
		// The upload runs on its own thread so the tray event handler is not blocked; it sends the
		// current log first, then the last day's log.
		new Thread(new Runnable () {

			@Override
			public void run() {
				TspdAmazonS3 s3 = new TspdAmazonS3();
				s3.SendLog();
				s3.SendLogLastDay();
			}
			
		}).start();
	}
	
}
