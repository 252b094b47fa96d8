/*
 * Copies or moves a set of files that the user picks into numbered subfolders of a chosen
 * destination directory, using a Swing window. The user picks files and a destination through two
 * file choosers, chooses a sort mode and presses Sort. buttonSortActionPerformed then creates the
 * folders and hands each file to FileSorterCopy, which copies or moves it according to the
 * operation combo box. Settings are loaded from a properties file under the user's home directory
 * at startup and written back by a shutdown hook. These settings are the last folders, the prefix,
 * the counts and both combo indices. Progress and errors go through log to both the on-screen text
 * area and standard output.
 */
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

/**
 * Sort files together.
 */
public class FileSorter extends JFrame {
	/**
	 * Written to the log by LoggerInit at startup.
	 */
	private final String VERSION_STRING = "1.0.00";
	private JFileChooser fileOpenChooser;
	private JFileChooser directoryOpenChooser;
	/**
	 * Start folder for the file chooser. It is set from the parent of the first chosen file and
	 * saved in the settings file.
	 */
	private File lastSrcDir;
	/**
	 * Destination root under which the numbered folders are made. ReadConfig reads it from
	 * settings with user.home as the default, the directory chooser replaces it, and it is saved
	 * on exit.
	 */
	private File lastDstDir;
	/**
	 * Files from the last approved selection, in the order the chooser returns them. The sort
	 * loops index this array, so that order decides which folder each file lands in.
	 */
	private File[] srcFiles;
	private JButton buttonSelectDestination;
	private JButton buttonSelectFiles;
	private JButton buttonSort;
	private JComboBox cbFileOperation;
	private JComboBox cbSortMode;
	/**
	 * Text placed before every folder name, so Stack_ gives Stack_0001.
	 */
	private JFormattedTextField ftPrefix;
	private JLabel labelFiles;
	private JLabel labelNumColumns;
	private JLabel labelNumRows;
	private JLabel labelPicsPerStack;
	private JLabel labelPrefix;
	private JLabel labelSortMode;
	private JPanel panelPicsPerStack;
	private JScrollPane scrollPaneLogger;
	private JTextArea textAreaLogger;
	private JFormattedTextField tfNumColumns;
	private JFormattedTextField tfNumRows;
	/**
	 * Files per folder in Pics per Stack mode. It is enabled only in that mode, while tfNumRows
	 * and tfNumColumns are enabled only in Row/Column mode.
	 */
	private JFormattedTextField tfShotsPerStack;

	/**
	 * Order matters: initComponents must build the widgets first, because LoggerInit writes to the
	 * text area and ReadConfig sets field values and combo indices.
	 */
	public FileSorter() {
		super("File Sorter");
		initComponents();

		LoggerInit();
		ReadConfig();

		// The choosers are built after ReadConfig. They read lastSrcDir and lastDstDir only when a
		// button is pressed, so those fields are set by then.
		fileOpenChooser = new JFileChooser();
		directoryOpenChooser = new JFileChooser();
		fileOpenChooser.setMultiSelectionEnabled(true);
		fileOpenChooser.setDialogTitle("Hold shift to select multiple files");
		directoryOpenChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		directoryOpenChooser.setApproveButtonText("Select Dir");
		directoryOpenChooser.setDialogTitle("Select Destination Directory");
		// The filter hides plain files, so only folders can be browsed and picked.
		directoryOpenChooser.setFileFilter(new CustomDirFilter());
		
		// Sorting needs a selection in srcFiles, so the button stays off until
		// buttonSelectFilesActionPerformed turns it on.
		buttonSort.setEnabled(false);
		
		setLocationRelativeTo(null);

		// The hook runs WriteConfig when the JVM exits, including when the window is closed, since
		// the frame uses EXIT_ON_CLOSE.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				WriteConfig();
			}
		}));
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		cbFileOperation = new JComboBox<>();
		labelFiles = new JLabel();
		cbSortMode = new JComboBox<>();
		labelSortMode = new JLabel();
		buttonSelectFiles = new JButton();
		buttonSelectDestination = new JButton();
		buttonSort = new JButton();
		scrollPaneLogger = new JScrollPane();
		textAreaLogger = new JTextArea();
		panelPicsPerStack = new JPanel();
		labelPicsPerStack = new JLabel();
		tfShotsPerStack = new JFormattedTextField();
		labelNumRows = new JLabel();
		tfNumRows = new JFormattedTextField();
		labelNumColumns = new JLabel();
		tfNumColumns = new JFormattedTextField();
		labelPrefix = new JLabel();
		ftPrefix = new JFormattedTextField();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		// The item strings Copy and Move must match the tests in FileSorterCopy, which receives
		// the selected item as text.
		cbFileOperation
				.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Copy", "Move" }));
		cbFileOperation.setActionCommand("fileOperationChanged");

		labelFiles.setText("Files:");

		// These two strings are compared literally in buttonSortActionPerformed and
		// sortModeChanged. The selected index is saved and restored by WriteConfig and ReadConfig,
		// so reordering the items changes what a saved setting means.
		cbSortMode
				.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {
						"Pics per Stack", "Row/Column" }));
		// Selecting a mode enables only the input fields that mode uses.
		cbSortMode.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cbSortModeActionPerformed(evt);
			}
		});

		labelSortMode.setText("Sort Mode:");

		buttonSelectFiles.setText("Select Files");
		buttonSelectFiles.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buttonSelectFilesActionPerformed(evt);
			}
		});

		buttonSelectDestination.setText("Select Destination");
		buttonSelectDestination.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buttonSelectDestinationActionPerformed(evt);
			}
		});

		buttonSort.setText("Sort Files");
		buttonSort.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buttonSortActionPerformed(evt);
			}
		});

		textAreaLogger.setEditable(false);
		textAreaLogger.setColumns(20);
		textAreaLogger.setRows(5);
		scrollPaneLogger.setViewportView(textAreaLogger);

		labelPicsPerStack.setText("Pics Per Stack");

		// The #0 pattern shows whole numbers with no grouping separators, so getText stays
		// parseable by Integer.parseInt in the sort and config code.
		tfShotsPerStack.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
				new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
		tfShotsPerStack.setText("10");

		labelNumRows.setText("Number of Rows");

		tfNumRows.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
				new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
		tfNumRows.setText("10");

		labelNumColumns.setText("Number of Columns");

		tfNumColumns.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
				new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
		tfNumColumns.setText("10");

		labelPrefix.setText("Directory Prefix:");

		ftPrefix.setText("Stack_");

		// The inner panel puts pics per stack and the prefix side by side on top, with rows and
		// then columns below them.
		javax.swing.GroupLayout panelPicsPerStackLayout = new javax.swing.GroupLayout(
				panelPicsPerStack);
		panelPicsPerStack.setLayout(panelPicsPerStackLayout);
		panelPicsPerStackLayout.setHorizontalGroup(panelPicsPerStackLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(panelPicsPerStackLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								panelPicsPerStackLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(labelNumRows)
										.addComponent(tfNumRows, javax.swing.GroupLayout.PREFERRED_SIZE,
												105,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(labelNumColumns)
										.addComponent(tfNumColumns, javax.swing.GroupLayout.PREFERRED_SIZE,
												105,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGroup(
												panelPicsPerStackLayout
														.createSequentialGroup()
														.addGroup(
																panelPicsPerStackLayout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(labelPicsPerStack)
																		.addComponent(
																				tfShotsPerStack,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				105,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addGap(63, 63, 63)
														.addGroup(
																panelPicsPerStackLayout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(labelPrefix)
																		.addComponent(
																				ftPrefix,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				105,
																				javax.swing.GroupLayout.PREFERRED_SIZE))))
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		panelPicsPerStackLayout.setVerticalGroup(panelPicsPerStackLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(panelPicsPerStackLayout.createSequentialGroup()
						.addGroup(
								panelPicsPerStackLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(labelPicsPerStack).addComponent(labelPrefix))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								panelPicsPerStackLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(tfShotsPerStack,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(ftPrefix, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(labelNumRows)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(tfNumRows, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(labelNumColumns)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(tfNumColumns, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(0, 20, Short.MAX_VALUE)));

		// The main layout has the log area across the top, then a column of the operation combo
		// and the three buttons, the sort mode next to it, and the parameter panel on the right.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup().addContainerGap()
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(scrollPaneLogger)
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING,
																				false)
																				.addComponent(labelFiles)
																				.addComponent(buttonSort,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						Short.MAX_VALUE)
																				.addComponent(
																						buttonSelectFiles,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						Short.MAX_VALUE)
																				.addComponent(
																						buttonSelectDestination,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						Short.MAX_VALUE)
																				.addComponent(
																						cbFileOperation, 0,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						Short.MAX_VALUE))
																.addGap(23, 23, 23)
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																				.addComponent(cbSortMode,
																						javax.swing.GroupLayout.PREFERRED_SIZE,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						javax.swing.GroupLayout.PREFERRED_SIZE)
																				.addComponent(labelSortMode))
																.addGap(28, 28, 28)
																.addComponent(panelPicsPerStack,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)
																.addGap(0, 117,
																		Short.MAX_VALUE)))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(scrollPaneLogger,
										javax.swing.GroupLayout.PREFERRED_SIZE, 199,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(47, 47, 47)
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.BASELINE)
																				.addComponent(labelFiles)
																				.addComponent(labelSortMode))
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.BASELINE)
																				.addComponent(
																						cbFileOperation,
																						javax.swing.GroupLayout.PREFERRED_SIZE,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						javax.swing.GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						cbSortMode,
																						javax.swing.GroupLayout.PREFERRED_SIZE,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						javax.swing.GroupLayout.PREFERRED_SIZE))
																.addGap(18, 18, 18)
																.addComponent(buttonSelectFiles)
																.addGap(18, 18, 18)
																.addComponent(buttonSelectDestination)
																.addGap(18, 18, 18)
																.addComponent(buttonSort))
												.addComponent(panelPicsPerStack,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addContainerGap(26, Short.MAX_VALUE)));

		// pack sizes the frame to the layout's preferred sizes before the constructor centres it
		// on screen.
		pack();
	}

	/**
	 * Shows the multi-select chooser at the last source folder. A cancel leaves srcFiles and the
	 * button unchanged.
	 */
	private void buttonSelectFilesActionPerformed(ActionEvent evt) {
		fileOpenChooser.setCurrentDirectory(lastSrcDir);
		int returnVal = fileOpenChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// On approve, the new selection replaces the old one entirely.
			srcFiles = fileOpenChooser.getSelectedFiles();
			if (srcFiles.length > 0) {
				// The next dialog opens where these files were found.
				lastSrcDir = srcFiles[0].getParentFile();
				log(Integer.toString(srcFiles.length) + " files selected.");
				// Sorting is enabled only if the destination still exists. Once enabled, the
				// button is not disabled again. lastDstDir always has a value here, because
				// ReadConfig sets it to user.home when nothing is stored.
				if (lastDstDir.exists()) {
					buttonSort.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Only an approved choice replaces lastDstDir. It is not checked for existence here, and the
	 * sort button state is not changed.
	 */
	private void buttonSelectDestinationActionPerformed(ActionEvent evt) {
		directoryOpenChooser.setCurrentDirectory(lastDstDir);
		int returnVal = directoryOpenChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			lastDstDir = directoryOpenChooser.getSelectedFile();
			log("Destination dir: " + lastDstDir);
		}
	}

	/**
	 * Reads the mode and counts from the form and asks the user when the files do not split
	 * evenly. It then makes every target folder with mkdir and sends each file to FileSorterCopy.
	 * Files are assigned to folders in srcFiles order, and a false result from mkdir, such as for
	 * a folder that already exists, is not reported.
	 */
	private void buttonSortActionPerformed(ActionEvent evt) {
		int i = 0;
		// The mode is matched on the item text, so a label change in initComponents must be
		// mirrored here.
		if (cbSortMode.getSelectedItem().toString().equals("Pics per Stack")) {
			// Values below 1 are raised to 1 and written back to the field, which also keeps the
			// divisions below from dividing by zero.
			int shotsPerStack = Integer.parseInt(tfShotsPerStack.getText());
			if (shotsPerStack < 1) {
				shotsPerStack = 1;
				tfShotsPerStack.setValue(shotsPerStack);
			}
			// For example, 25 files at 10 per stack leaves 5, so the user is asked. Answering No
			// logs the abort before any folder is created.
			if (srcFiles.length % shotsPerStack != 0) {
				if (!showPopup("The number of files selected is not evenly\n"
						+ "divided into the Pics per Stacks selected.\n"
						+ "Continue?")) {
					log("Sort aborted.");
					return;
				}
			}

			// Create the directories
			int numDirs = srcFiles.length / shotsPerStack;
			// Rounding up gives the remainder its own folder: 25 files at 10 per stack gives 2,
			// plus 1, for 3 folders.
			if ((srcFiles.length % shotsPerStack) != 0) {
				numDirs++;
			}
			log("Creating " + Integer.toString(numDirs) + " directories.");
			for (i = 0; i < numDirs; i++) {
				// Folder numbers are 1-based and zero-padded to four digits, so prefix Stack_ with
				// i = 2 gives Stack_0003.
				String dirString = lastDstDir.getAbsolutePath() + File.separator + ftPrefix.getText()
						+ String.format("%04d", i+1);
				File dir = new File(dirString);
				dir.mkdir();
			}

			// Can now copy or move each file
			for (i = 0; i < srcFiles.length; i++) {
				// Integer division keeps blocks of shotsPerStack consecutive files together. With
				// 10 per stack, files 0 to 9 go to folder 0001 and file 24 goes to 0003.
				String destString = lastDstDir.getPath() + File.separator + ftPrefix.getText()
						+ String.format("%04d", (i / shotsPerStack) + 1) + File.separator
						+ srcFiles[i].getName();
				FileSorterCopy(srcFiles[i], destString, cbFileOperation.getSelectedItem().toString());
			}
		} else if (cbSortMode.getSelectedItem().toString().equals("Row/Column")) {
			// Counts below 1 choose the layout: no rows gives column folders only, no columns
			// gives row folders only, and otherwise a grid is built.
			int numRows = Integer.parseInt(tfNumRows.getText());
			int numColumns = Integer.parseInt(tfNumColumns.getText());
			int numPics = srcFiles.length;
			int r, c;
			// This branch is taken even when both counts are below 1, so the rows are ignored and
			// the columns value is raised to 1.
			if (numRows <= 0) {
				// Columns below 1 are raised to 1 and written back, as Pics per Stack does.
				if (numColumns < 1) {
					numColumns = 1;
					tfNumColumns.setValue(numColumns);
				}
				// If there are only columns, then create a directory for
				// each column. Then copy the files to the appropriate
				// directories
				if ((numPics % numColumns) != 0) {
					if (!showPopup("The number of files selected is not evenly\n"
							+ "divided into the columns selected.\n"
							+ "Continue?")) {
						log("Sort aborted.");
						return;
					}
				}
				log("Creating " + Integer.toString(numColumns) + " directories.");
				for (c = 0; c < numColumns; c++) {
					// Column folders have a C before the number, as in Stack_C0001.
					String dirString = lastDstDir.getAbsolutePath() + File.separator + ftPrefix.getText()
							+ "C" + String.format("%04d", c+1);
					File dir = new File(dirString);
					dir.mkdir();
				}
				for (i = 0; i < numPics; i++) {
					// i * numColumns / numPics spreads the files over the columns in proportion.
					// With 10 files and 3 columns, files 0 to 3 go to C0001, 4 to 6 to C0002 and 7
					// to 9 to C0003. Because i is below numPics, the index never exceeds
					// numColumns - 1.
					String destString = lastDstDir.getPath() + File.separator + ftPrefix.getText() + "C"
							+ String.format("%04d", (i * numColumns / numPics) + 1) + File.separator
							+ srcFiles[i].getName();
					FileSorterCopy(srcFiles[i], destString, cbFileOperation.getSelectedItem().toString());
				}
			} else if (numColumns <= 0) {
				// If there are only rows, then create a directory for
				// each row. Then copy the files to the appropriate
				// directories
				if ((numPics % numRows) != 0) {
					if (!showPopup("The number of files selected is not evenly\n"
							+ "divided into the rows selected.\n"
							+ "Continue?")) {
						log("Sort aborted.");
						return;
					}
				}
				// numRows is at least 1 here, since this branch is reached only when numRows is
				// above 0.
				log("Creating " + Integer.toString(numRows) + " directories.");
				for (r = 0; r < numRows; r++) {
					String dirString = lastDstDir.getAbsolutePath() + File.separator + ftPrefix.getText()
							+ "R" + String.format("%04d", r+1);
					File dir = new File(dirString);
					dir.mkdir();
				}
				for (i = 0; i < numPics; i++) {
					// This is the same proportional split as the column case, with an R before the
					// number.
					String destString = lastDstDir.getPath() + File.separator + ftPrefix.getText() + "R"
							+ String.format("%04d", (i * numRows / numPics) + 1) + File.separator
							+ srcFiles[i].getName();
					FileSorterCopy(srcFiles[i], destString, cbFileOperation.getSelectedItem().toString());
				}
			} else {
				// Rows and columns have been selected, so create the full matrix of folders.
				log("Creating " + Integer.toString(numRows * numColumns) + " directories.");

				// The product counts the cells. 12 files in a 2 by 3 grid divide evenly, while 13
				// files would prompt.
				if ((numPics % (numRows * numColumns)) != 0) {
					if (!showPopup("The number of files selected is not evenly\n"
							+ "divided into the rows/columns selected.\n" + "Continue?")) {
						log("Sort aborted.");
						return;
					}
				}
				// i now walks srcFiles across all cells, filling each cell in turn in row-major
				// order.
				i = 0;
				for (r = 0; r < numRows; r++) {
					for (c = 0; c < numColumns; c++) {
						// Cell folders combine both indices, as in Stack_R0002_C0003 for the
						// second row and third column.
						String dirString = lastDstDir.getAbsolutePath() + File.separator
								+ ftPrefix.getText() + "R" + String.format("%04d", r+1) + "_C"
								+ String.format("%04d", c+1);
						File dir = new File(dirString);
						dir.mkdir();
					}
				}
				// Copy the files to the appropriate directories
				for (r = 0; r < numRows; r++) {
					for (c = 0; c < numColumns; c++) {
						// Each cell receives numPics / (numRows * numColumns) files, rounded up, so the
						// last cells hold the remainder.
						// Example: 12 files with 2 rows and 3 columns gives 2 per cell, so files 0
						// and 1 go to R0001_C0001 and files 2 and 3 go to R0001_C0002.
						for (int j = 0; j < ((numPics + numRows * numColumns - 1)
								/ (numRows * numColumns)); j++) {
							// When the files run out, the remaining iterations skip. For example,
							// 13 files in a 2 by 3 grid give 3 per cell, so four cells get 3, the
							// fifth gets 1 and the sixth stays empty.
							if (i < numPics) {
								String destString = lastDstDir.getAbsolutePath() + File.separator
										+ ftPrefix.getText() + "R" + String.format("%04d", r+1)
										+ "_C" + String.format("%04d", c+1) + File.separator
										+ srcFiles[i].getName();
								FileSorterCopy(srcFiles[i], destString, cbFileOperation.getSelectedItem().toString());
								i++;
							}
						}
					}
				}
			}
		}
		// This is logged even when some copies or moves failed; each failure appears as its own
		// log line.
		log("Sort complete.");
	}

	/**
	 * Shows a modal Yes/No question and returns true only for Yes. setVisible(true) blocks until
	 * the property listener hides the dialog after the option pane's value changes. The close box
	 * does nothing, so one of the two buttons must be pressed.
	 */
	private boolean showPopup(final String message) {
		boolean rc = false;
		final JOptionPane optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.YES_NO_OPTION);
		final JDialog dialog = new JDialog(this, "Continue?", true);
		dialog.setContentPane(optionPane);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
			}
		});
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				if (dialog.isVisible() && (e.getSource() == optionPane)
						&& (prop.equals(JOptionPane.VALUE_PROPERTY))) {
					dialog.setVisible(false);
				}
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		// The value is the Integer of the pressed button, compared with YES_OPTION.
		int value = (Integer) optionPane.getValue();
		if (value == JOptionPane.YES_OPTION) {
			rc = true;
		}
		dialog.setVisible(false);
		return rc;
	}

	/**
	 * mode is the selected text of cbFileOperation, and a mode other than Copy or Move does
	 * nothing. A file of the same name in the target is overwritten. A failure is only logged, so
	 * the caller's loop goes on with the next file.
	 */
	private void FileSorterCopy(File src, String dest, String mode) {
		if (mode.equals("Copy")) {
			try {
				Files.copy(src.toPath(), new File(dest).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				log("Could not copy file: " + e);
			}
		} else if (mode.equals("Move")) {
			try {
				Files.move(src.toPath(), new File(dest).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				log("Could not move file: " + e);
			}
		}
	}

	private void cbSortModeActionPerformed(ActionEvent evt) {
		sortModeChanged();
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		/* Set the Nimbus look and feel */
		/*
		 * If Nimbus is not available, stay with the default look and feel.
		 */
		try {
			// Picks Nimbus if it is installed. Any failure to set it is ignored and the default
			// look and feel remains.
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager
					.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
		} catch (InstantiationException ex) {
		} catch (IllegalAccessException ex) {
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
		}

		// Launch the GUI from the Event-Dispatching Thread.
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The frame is built and shown on the event dispatch thread.
				new FileSorter().setVisible(true);
			}
		});
	}

	/**
	 * Loads saved settings from FileSorterSettings.txt in a folder under user.home. A missing file
	 * is ignored silently and every value falls back to its default. This must run after
	 * initComponents, since it writes into the form fields.
	 */
	private void ReadConfig() {
		String configPath = System.getProperty("user.home") + File.separator + ".Cognisys"
				+ File.separator + "FileSorter" + File.separator;
		String lastSettings = configPath + "FileSorterSettings.txt";

		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(lastSettings)) {
			config.load(in);
		} catch (java.io.FileNotFoundException ex) {
		} catch (java.io.IOException ex) {
			log("I/O exception opening config file: " + lastSettings);
		}
		lastSrcDir = new File(config.getProperty("lastSrcDir", System.getProperty("user.home")));
		lastDstDir = new File(config.getProperty("lastDstDir",
				System.getProperty("user.home")));
		ftPrefix.setText(config.getProperty("ftPrefix", "Stack_"));
		// Stored numbers are parsed with Integer.parseInt; the text parsed is what WriteConfig
		// saved from the field's getText.
		tfShotsPerStack.setValue(Integer.parseInt(config.getProperty("tfShotsPerStack", "10")));
		tfNumRows.setValue(Integer.parseInt(config.getProperty("tfNumRows", "10")));
		tfNumColumns.setValue(Integer.parseInt(config.getProperty("tfNumColumns", "10")));
		// The indices select items by position, so they depend on the item order defined in
		// initComponents.
		cbSortMode.setSelectedIndex(Integer.parseInt(config.getProperty("cbSortMode", "0")));
		cbFileOperation
				.setSelectedIndex(Integer.parseInt(config.getProperty("cbFileOperation", "0")));
		// setSelectedIndex already runs cbSortMode's listener; the enabled state of the fields is
		// also updated explicitly here.
		sortModeChanged();		// HERE SETTINGS AND SORTMODE ARE IN SYNC
	}

	/**
	 * Runs from the shutdown hook. It stores the last folders, the prefix, the combo indices and
	 * the field texts as properties. When the file cannot be opened, nothing is written and only a
	 * log line is produced.
	 */
	private void WriteConfig() {
		java.util.Properties config = new java.util.Properties();
		// The config file will be in a subdirectory of the user's home directory
		String configPath = System.getProperty("user.home") + File.separator + ".Cognisys"
				+ File.separator + "FileSorter" + File.separator;
		String configFile = configPath + "FileSorterSettings.txt";
		FileOutputStream out = null;

		// Check to see if the path exists
		if (Files.notExists(Paths.get(configPath))) {
			try {
				Files.createDirectories(Paths.get(configPath));
			} catch (java.io.IOException ex) {
				log("Could not create app data directory: " + configPath);
			}
		}

		try {
			out = new FileOutputStream(configFile);
		} catch (java.io.FileNotFoundException ex) {
			log("Could not find config file for write: " + configFile);
		}
		if (out != null) {
			// Absolute paths are stored, so the saved values do not depend on user.dir at the next
			// start.
			config.setProperty("lastSrcDir", lastSrcDir.getAbsolutePath());
			config.setProperty("lastDstDir", lastDstDir.getAbsolutePath());
			config.setProperty("ftPrefix", ftPrefix.getText());
			config.setProperty("cbSortMode", Integer.toString(cbSortMode.getSelectedIndex()));
			config.setProperty("cbFileOperation",
					Integer.toString(cbFileOperation.getSelectedIndex()));
			// Field text is saved rather than the committed value, so the number is kept as it was
			// shown in the form.
			config.setProperty("tfShotsPerStack", tfShotsPerStack.getText());
			config.setProperty("tfNumRows", tfNumRows.getText());
			config.setProperty("tfNumColumns", tfNumColumns.getText());

			try {
				config.store(out, "File Sorter last settings");
			} catch (java.io.FileNotFoundException ex) {
				log("Could not find config file for write: " + configFile);
			} catch (java.io.IOException ex) {
				log("I/O exception for config file for write: " + configFile);
			}

			// The stream is closed in a separate try, so a failed store still reaches the close.
			try {
				out.close();
			} catch (java.io.FileNotFoundException ex) {
				log("Could not find config file for write/close: " + configFile);
			} catch (java.io.IOException ex) {
				log("I/O exception for config file for write/close: " + configFile);
			}
		}
	}

	/**
	 * Enables only the fields used by the selected mode. The values of disabled fields are kept
	 * and still saved by WriteConfig.
	 */
	private void sortModeChanged() {
		if (cbSortMode.getSelectedItem().toString().equals("Pics per Stack")) {
			tfShotsPerStack.setEnabled(true);
			tfNumColumns.setEnabled(false);
			tfNumRows.setEnabled(false);
		} else if (cbSortMode.getSelectedItem().toString().equals("Row/Column")) {
			tfShotsPerStack.setEnabled(false);
			tfNumColumns.setEnabled(true);
			tfNumRows.setEnabled(true);
		}
	}

	/**
	 * Directory-only filter used by the destination chooser. getDescription supplies the text
	 * shown in the chooser's filter list.
	 */
	class CustomDirFilter extends FileFilter {
		@Override
		public boolean accept(File f) {
			return f.isDirectory();
		}

		@Override
		public String getDescription() {
			return "Destination directory";
		}
	}

	/**
	 * Writes a header of version, Java, OS and memory details to the log at startup. The memory
	 * figures are raw byte counts from Runtime.
	 */
	private void LoggerInit() {
		log("FileSorter version: " + VERSION_STRING);
		log("Java path:  " + System.getProperty("java.home") + "   Vendor: "
				+ System.getProperty("java.vendor") + "   Version: "
				+ System.getProperty("java.version") + "   URL: "
				+ System.getProperty("java.vendor.url"));
		log("OS name: " + System.getProperty("os.name")
				+ "   OS arch: " + System.getProperty("os.arch")
				+ "   OS version: " + System.getProperty("os.version") + "   # Processors: "
				+ Runtime.getRuntime().availableProcessors() + "   Memory Avail: "
				+ Runtime.getRuntime().maxMemory() + "   JVM Free Mem: "
				+ Runtime.getRuntime().freeMemory() + "   JVM Mem use: "
				+ Runtime.getRuntime().totalMemory());
		log("Launched from: " + System.getProperty("user.dir"));
		log("");
	}

	/**
	 * Appends by rewriting the whole text area content, and echoes the line to standard output.
	 */
	private void log(String msg) {
		textAreaLogger.setText(textAreaLogger.getText() + msg + "\n");
		System.out.println(msg);
	}
}
