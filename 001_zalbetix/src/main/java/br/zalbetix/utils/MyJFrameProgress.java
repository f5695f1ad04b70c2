/*
 * Runs a TspdInvoke on a SwingWorker thread while a modal dialog with an indeterminate progress
 * bar blocks the rest of the application. show() schedules createAndShowGui on the event dispatch
 * thread. That method builds the dialog from the title, message and label set beforehand, listens
 * for the worker's state and progress, starts the worker and then opens the dialog. The worker
 * waits ten seconds and calls invoke(). When ativaNS is true it then reloads configuration,
 * activates the server and clears NEVERSTOP_MIGRATION. On completion the panel gets DONE or FAIL,
 * shows the error message on FAIL and disposes the dialog two seconds later.
 */
package br.zalbetix.utils;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.database.TspdInvoke;
import br.zalbetix.gui.desktop.MainGuiController;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

@SuppressWarnings("rawtypes")
public class MyJFrameProgress<T> extends SwingWorker<Integer, Integer>{

	/**
	 * Result codes of doInBackground; the panel's done compares against FAIL, and the same -1 is
	 * the fallback when reading the result fails.
	 */
	private static final int FAIL = -1;
	private static final int DONE = 1;		
	
	private String message;
	private String title; 	
	private String label;	
	private String errorMessage;
    /**
     * Defaults to true, so server activation after the invoke happens unless this is set to false
     * before the worker runs.
     */
    private Boolean ativaNS = true;
    
    
    public Boolean getAtivaNS() {
		return ativaNS;
	}


	public void setAtivaNS(Boolean ativaNS) {
		this.ativaNS = ativaNS;
	}


	private String getErrorMessage() {
		return errorMessage;
	}


	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}


	
	private String getLabel() {
		return label;
	}


	public void setLabel(String labelText) {
		label = labelText;
	}


	  private String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	private String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	private static final int MAX_COUNT = 100;
	TspdInvoke<T> invoke;
	
	public MyJFrameProgress(TspdInvoke<T> invoke) {
		this.invoke = invoke;
	}
	
    /**
     * Never changed, so the progress set at the start is always 100 * 0 / 100 = 0.
     */
    private int count = 0;//progress initial;
 
  //runs the invoke in the background and reactivates the server when requested
    @Override
    protected Integer doInBackground() throws Exception {
		setProgress(100 * count / MAX_COUNT);
		try {
			Thread.sleep(10000);
			invoke.invoke();
			if (ativaNS) {
			MainGuiController controller = MainGuiController.mainGuiController();
	            controller.loadConfig();
	            controller.AtivarServidorAposMigracao();		
				// Reached only when invoke and both controller calls returned without throwing.
				TspdConfiguracao.NEVERSTOP_MIGRATION = false;							
			}			
		} catch (Exception e) {
			TspdLog.log(this.getClass().getSimpleName(), e);
		 	// Any exception is logged and turned into FAIL rather than propagated, so get() in the
		 	// listener normally returns a value instead of throwing.
		 	return FAIL;
		}				
		return DONE;	
    }
    
    
    
	//schedules the dialog creation on the event dispatch thread
    public void show() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createAndShowGui();
			}
		});
	}
	
	
	/*** creates and displays the modal progress dialog and starts the worker **/
	private void createAndShowGui() {
		JFrame frame = new JFrame();
		frame.setBounds(100, 100, 450, 105);
		// APPLICATION_MODAL makes setVisible(true) below block until the dialog is disposed, which
		// is why the worker and panel are started first.
		JDialog dialog = new JDialog(frame, getTitle(),
				Dialog.ModalityType.APPLICATION_MODAL);
		final DialogPanelMigration dialogPanel = new DialogPanelMigration();
		
		
		dialog.getContentPane().add(dialogPanel.getMainPanel());
		dialog.pack();
		dialog.setBounds(100, 100, 450, 105);
		dialog.setLocationRelativeTo(frame);
		// With closing disabled, only the timer started in done closes the dialog.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setResizable(false);
		
		this.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("state")) {
					if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
						dialogPanel.done(get());
					}
				} else if (evt.getPropertyName().equals("progress")) {
					dialogPanel.setProgress((Integer) evt.getNewValue());
				}
			}
			
			//get of class SwingWorker
			private Integer get() {
				// Starts at -1, equal to FAIL, so an interrupted or failed get makes the panel
				// show the error message.
				int result = -1;		
				try {
					// The qualified super call reaches SwingWorker.get; a plain get() would
					// resolve to this local method and recurse.
					result = MyJFrameProgress.super.get();
				} catch (InterruptedException | ExecutionException e) {
					TspdLog.log(this.getClass().getSimpleName(), e);
				}
				return result;
			}
		});

		super.execute();
		dialogPanel.start();
		dialog.setVisible(true);
	}
	
	
	/*** JPanel that shows progress and done text after done **/
	class DialogPanelMigration {
		public static final String PROGRESS_BAR = "Progress Bar";
		public static final String DONE = "Done";
		public static final String MSG = "Requisitos";
		private static final int TIMER_DELAY = 2000;
		private JPanel mainPanel = new JPanel();
		private JLabel doneLabel = new JLabel(DONE, SwingConstants.CENTER);
		private JTextArea messageLabel ;		
		
		private JProgressBar progressBar = new JProgressBar();
		
		public JProgressBar getJProgressBar() {
			return progressBar;
		}		
		public DialogPanelMigration() {
			// construct the GUI			
			mainPanel.setLayout(null);
			// Reads the outer class's message; the inner setMessage only changes the text area,
			// not this string.
			progressBar.setString(getMessage());
			progressBar.setStringPainted(true);
			progressBar.setIndeterminate(true);
			progressBar.setBounds(5,5,435,35);
			// The constraint string has no effect because the panel uses a null layout, where
			// components are placed by their own bounds.
			mainPanel.add(progressBar, PROGRESS_BAR);
			
			messageLabel = new JTextArea();
			messageLabel.setBounds(5,35,435,50);
			messageLabel.setForeground(Color.RED);
			messageLabel.setEditable(false);
			messageLabel.setOpaque(false);
			messageLabel.setBackground(new Color(0, 0, 0, 0));
			messageLabel.setLineWrap(true);
			messageLabel.setText(getLabel());			
			mainPanel.add(messageLabel);
			mainPanel.add(doneLabel, DONE);
			
			
		}

		// updates the progress bar's value
		public void setProgress(Integer progress) {
			progressBar.setValue(progress);
		}

		// shows the panel and resets the progress bar
		public void start() {
			mainPanel.setVisible(true);
			progressBar.setValue(0);
		}

		// call this method to signal completion
		public void done(Integer completionState) {
			if (completionState == FAIL) {
				JOptionPane.showMessageDialog(null, getErrorMessage(), "Mensagem do Sistema", JOptionPane.ERROR_MESSAGE);				
			}
			doneLabel.setText("Finalizado...");
			// create timer and display a done message for 2 seconds
			new Timer(TIMER_DELAY, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Window win = SwingUtilities.getWindowAncestor(mainPanel);
					win.dispose();
				}
			}) {
				{
					setRepeats(false);
				}
			}.start();
		}

		public JPanel getMainPanel() {
			return mainPanel;
		}

		public void setMessage(String label2) {
			this.messageLabel.setText(label2);
			
		}

	}
	 
	
	


}
