/*
 * Builds the plugin's single Swing control window for analysing image stacks in ImageJ, and routes
 * every button and combo box through one actionPerformed method. The constructor copies format
 * fields from two FileInfo arguments into imageFi and backFi. It then lays out six panels on the
 * shared GridBagLayout through addComponent, registers itself as the listener, and packs, centres
 * and shows the dialog. Actions that work on files read the file picked through Browse, and they
 * refuse to run while the name still holds the "noname" placeholder. Statistical and filtering
 * actions instead use the image currently active in ImageJ's WindowManager, either plotting
 * per-frame values or running ImageJ commands on a duplicate.
 */
package imageprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GUI;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.io.OpenDialog;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import pelmeria.FilteringAfterSegmentation;
import pelmeria.GeneralStatistics;
import pelmeria.StatisticalTools;

public class Dialog extends JDialog implements ActionListener {
	
	//text variables
	private String about = "<html><h2 align=center>Image Processing for Tribology</h2>" +
	"<h3 align=center>ImageJ plugin to analyze the laser textured surfaces.</h3>" +
	"<p><hr></p><p> written by Jane Sample</p>" +
	"<p>Ecole Polytechnique F&eacute;d&eacute;rale de Lausanne (EPFL)</p>" +
	"<p><hr></p><p align=center> &copy; 2014, EPFL, Lausanne, Switzerland, (EPFL)</p></html>";
	
	private String help =   "<html><h2 align=center>Image Processing for Tribology</h2>" +
			"<h3 align=center>ImageJ plugin to analyze the evolution of laser textured surfaces.</h3>" +
			"<p> You can read the document named as 'Tutorial_for_Tribolog.pdf'"+
		"<p><hr></p><p> For information and download, please contact EMPA." + 
	"<p><hr></p><p align=center> &copy; 2008, EPFL, Lausanne, Switzerland, (EPFL)</p></html>";

	//components
	private GridBagLayout layout = new GridBagLayout();
	/**
	 * One constraints object is reused for every component. GridBagLayout.setConstraints keeps its
	 * own copy for each component, so later changes in addComponent do not disturb components
	 * already placed.
	 */
	private GridBagConstraints constraint = new GridBagConstraints();
	private JTextField[][] txtFile;
	private JTextField txtFileName;
	private JTextField txtBackName;
	/**
	 * These five fields are package-private and prefilled in the constructor. They are read as
	 * integers only when the Panoramic Image button is pressed.
	 */
	JTextField cyc = new JTextField(6);
	JTextField lednum = new JTextField(6);
	JTextField startF = new JTextField(6);
	JTextField endF = new JTextField(6);
	JTextField shiftPix = new JTextField(6);
	
	private JButton txtBrowse;
	private JButton bnClose = new JButton("Close");
	private JButton bnAbout = new JButton("About");
	private JButton bnHelp = new JButton("Help");
	private JButton bnBrowse = new JButton("Browse");
	private JButton bnBrowseBack = new JButton("Browse");
	
	/**
	 * These labels are what the combo boxes return from getSelectedItem. The dimple filter branch
	 * compares against "windowing" by exact text, so renaming that entry changes which filter
	 * runs.
	 */
	private String diffLedStrings[] = {"Side by Side", "Stack", "Red ad Green Channels"};
	private String sameLocStrings[] = {"Raw Data", "Background Subtraction", "Color Channels"};
	private String sameCycStrings[] = {"Raw Data", "Background Subtraction"};
	private String dimpleFiltStrings[] = {"windowing", "minumum"};
	/**
	 * These hold the last selection read from each combo box. They are refreshed only at the
	 * moment the matching action runs, not when the combo box itself fires.
	 */
	private String diffLedSel;
	private String sameLocSel;
	private String sameCycSel;
	private String dimpleFiltSel;
	
	/**
	 * These are the working copies of the two inputs. Browse fills in directory and fileName, and
	 * a fileName of "noname" marks that no file has been chosen yet.
	 */
	private FileInfo imageFi = new FileInfo();
	private FileInfo backFi = new FileInfo();
	private JComboBox diffLedList = new JComboBox(diffLedStrings);
	private JComboBox sameLocList = new JComboBox(sameLocStrings);
	private JComboBox sameCycList = new JComboBox(sameCycStrings);
	private JComboBox dimpleFiltList = new JComboBox(dimpleFiltStrings);
	private JCheckBox cbBackground = new JCheckBox("Subtract the background");
	private JButton bnSameLocDiffLed = new JButton("Same Location - Different LEDs");
	private JButton bnSameLocDiffCyc = new JButton("Same Location - Different Cycles");
	private JButton bnSameCycDiffLoc = new JButton("Same Cycle - Different Location");
	private JButton bnPanIm = new JButton("Panoramic Image");
	
	private JButton bnBubble = new JButton("Bubble Extraction");
	private JButton bnDimple = new JButton("Segment the Selected Dimple");
	private JButton bnDimpleAFter = new JButton("Apply");
	 
	private JButton bnAvgBr = new JButton("Average Brightnes of Frames");
	private JButton bnTh = new JButton("Threshold");
	private JButton bnPerWhite = new JButton("Percentage of White Pixels");
	private JButton bnDimpArea = new JButton("Dimpe Area");
	private JButton bnPanProf = new JButton("Panoramic Profile");
	private JButton bnReg= new JButton("Registration");
	private Font font = new Font("Arial",Font.PLAIN,10); 
	
	/**
	 * The dialog is built, shown and made visible within the constructor itself, so creating the
	 * object is enough to open the window.
	 */
	public Dialog(FileInfo inputFi, FileInfo inputFiBack) { 
			
	// transfer from the FileInfo class of the ImageJ library
		imageFi.fileName = "noname";		
		// Only the listed format fields are taken from inputFi. Anything not copied keeps the
		// default of a fresh FileInfo, and fileName stays the placeholder until Browse replaces
		// it.
		imageFi.fileFormat = inputFi.fileFormat;
		imageFi.width = inputFi.width;	
		imageFi.height = inputFi.height;	
		imageFi.offset = inputFi.offset;
		imageFi.nImages = inputFi.nImages;	
		imageFi.gapBetweenImages = inputFi.gapBetweenImages;	
		imageFi.intelByteOrder = inputFi.intelByteOrder;	
		imageFi.whiteIsZero = inputFi.whiteIsZero;
		imageFi.fileType = inputFi.fileType;
	
	// transfer FileInfo attributes for the background image
		backFi.fileName = "noname";		
		// The background copy takes a smaller set of fields than the main image: offset, gap, byte
		// order and whiteIsZero are left at their FileInfo defaults.
		backFi.fileFormat = inputFiBack.fileFormat;
		backFi.width = inputFiBack.width;	
		backFi.height = inputFiBack.height;	
		backFi.nImages = inputFiBack.nImages;
		backFi.fileType = inputFiBack.fileType;


// Classification Panel
		JPanel pnClasses = new JPanel();
		// All panels share the single layout instance. This works because GridBagLayout stores
		// constraints per component rather than per container.
		pnClasses.setLayout(layout);
		JLabel txtFileInfo = new JLabel("Image: ");
		txtFileName = new JTextField(30);
		txtFileName.setEditable(false);
		JToolBar toolFile = new JToolBar(); toolFile.setFloatable(false);
		toolFile.add(txtFileInfo);
		toolFile.add(txtFileName);
		toolFile.add(bnBrowse);
		
		// Each addComponent call takes arguments in the order panel, row, column, width, height,
		// inset and component. Here that puts the file toolbar at grid cell (0,0), spanning one
		// cell, with a 1-pixel inset.
		addComponent(pnClasses,0,0,1,1,1,toolFile);
		pnClasses.setBorder(BorderFactory.createTitledBorder("Select the image file"));
		
// Parameters Display Panel
		JPanel pnDisplays = new JPanel();
		pnDisplays.setLayout(layout);

		// Index 0 is selected before the listener is attached, so setting the default fires no
		// action into actionPerformed. In any case, combo box events match none of the branches
		// there and are ignored.
		diffLedList.setSelectedIndex(0);
		diffLedList.addActionListener(this);
		JToolBar toolLed= new JToolBar(); toolLed.setFloatable(false);
		toolLed.add(new JLabel("Display as:    ")); toolLed.add(diffLedList);
		
		sameLocList.setSelectedIndex(0);
		sameLocList.addActionListener(this);
		JToolBar toolLoc= new JToolBar(); toolLoc.setFloatable(false);
		toolLoc.add(new JLabel("Display with: ")); toolLoc.add(sameLocList);
		
		sameCycList.setSelectedIndex(0);
		sameCycList.addActionListener(this);
		JToolBar toolCyc= new JToolBar(); toolCyc.setFloatable(false);
		toolCyc.add(new JLabel("Display with: ")); toolCyc.add(sameCycList);
		
		addComponent(pnDisplays,0,0,1,1,1,bnSameLocDiffLed);
		addComponent(pnDisplays,0,1,1,1,1,toolLed);
		addComponent(pnDisplays,1,0,1,1,1,bnSameLocDiffCyc);
		addComponent(pnDisplays,1,1,1,1,1,toolLoc);
		addComponent(pnDisplays,2,0,1,1,1,bnSameCycDiffLoc);
		addComponent(pnDisplays,2,1,1,1,1,toolCyc);	
		addComponent(pnDisplays,3,0,1,1,1,new JLabel(" "));	
		pnDisplays.setBorder(BorderFactory.createTitledBorder("Stack Display Options"));
		
// Panoramic Construction Panel
		JPanel pnPanoramic= new JPanel();
		pnPanoramic.setLayout(layout);

		// These defaults appear in the fields until the user edits them. They reach
		// PanoramicConstruction only after parseInt succeeds on all five.
		cyc.setText("1");
		lednum.setText("2");
		startF.setText("1");
		endF.setText("100");
		shiftPix.setText("408");
		JToolBar tPan1 = new JToolBar(); tPan1.setFloatable(false);
		tPan1.add(new JLabel(" Cycle: ")); tPan1.add(cyc);
		tPan1.add(new JLabel("First frame: ")); tPan1.add(startF);
		tPan1.add(new JLabel("\tLast Frame")); tPan1.add(endF);
		
		JToolBar tPan2 = new JToolBar(); tPan2.setFloatable(false);
		tPan2.add(new JLabel("Led: ")); tPan2.add(lednum);
		tPan2.add(new JLabel(" Pixel Shift: ")); tPan2.add(shiftPix);
		// The checkbox starts ticked, and its state is read with isSelected only when the
		// panoramic action runs.
		cbBackground.setSelected(true);
		tPan2.add(cbBackground);
			

		// Widths of 4 and 6 let the button and the two toolbars span several grid columns of this
		// panel, so the wider frame toolbar is not squeezed into one cell.
		addComponent(pnPanoramic,0,0,4,1,1,bnPanIm);
		addComponent(pnPanoramic,1,0,6,1,1,tPan1);	
		addComponent(pnPanoramic,2,0,4,1,1,tPan2);

		pnPanoramic.setBorder(BorderFactory.createTitledBorder("Panoramic Image Construction"));			
				
// Bubble Extraction Panel
		JPanel pnBubble= new JPanel();
		pnBubble.setLayout(layout);
		
		JLabel txtBackInfo = new JLabel("Background Image: ");
		txtBackName = new JTextField(25);
		txtBackName.setEditable(false);
		JToolBar toolBack = new JToolBar(); toolBack.setFloatable(false);
		toolBack.add(txtBackInfo);
		toolBack.add(txtBackName);
		toolBack.add(bnBrowseBack);
		addComponent(pnBubble,0,0,5,1,1,toolBack);
		addComponent(pnBubble,1,0,4,1,1,bnBubble);
		addComponent(pnBubble,1,4,1,1,1,bnDimple);
		
		JToolBar toolFilter = new JToolBar(); toolFilter.setFloatable(false);
		toolFilter.add(new JLabel("Filters:     "));
		dimpleFiltList.setSelectedIndex(0);
		dimpleFiltList.addActionListener(this);
		toolFilter.add(dimpleFiltList);
		addComponent(pnBubble,4,0,1,1,1,toolFilter);
		addComponent(pnBubble,4,1,1,1,0,bnDimpleAFter);
		
		pnBubble.setBorder(BorderFactory.createTitledBorder("Bubble Extraction"));
		
// Statistical Tool Panel
		JPanel pnTools= new JPanel();
		pnTools.setLayout(layout);

		addComponent(pnTools,0,0,1,1,1,bnAvgBr);
		addComponent(pnTools,0,1,1,1,1,bnTh);
		addComponent(pnTools,0,2,1,1,1,bnDimpArea);
		addComponent(pnTools,1,0,1,1,1,bnPerWhite);
		addComponent(pnTools,1,1,1,1,1,bnPanProf);
		addComponent(pnTools,1,2,1,1,1,bnReg);	
		
		pnTools.setBorder(BorderFactory.createTitledBorder("Statistical Tools"));
		
// Close Panel
		JPanel pnButton = new JPanel(new FlowLayout());
		pnButton.add(bnAbout); 
		pnButton.add(bnHelp); 
		pnButton.add(bnClose); 
		
// Main Panel containing others				
		JPanel pnMain = new JPanel(layout);		
		// The sub-panels are stacked in rows 1 to 6 of column 0 with 8-pixel insets. Row 0 is
		// never used, which GridBagLayout simply collapses.
		addComponent(pnMain,1,0,1,1,8,pnClasses);
		addComponent(pnMain,2,0,1,1,8,pnDisplays);
		addComponent(pnMain,3,0,1,1,8,pnPanoramic);
		addComponent(pnMain,4,0,1,1,8,pnBubble);
		addComponent(pnMain,5,0,1,1,8,pnTools);
		addComponent(pnMain,6,0,1,1,8,pnButton);
		
		// listeners for all the button
		bnSameLocDiffLed.addActionListener(this);
		bnSameLocDiffCyc.addActionListener(this);
		bnSameCycDiffLoc.addActionListener(this);
		cbBackground.addActionListener(this);
		bnPanIm.addActionListener(this);
		bnBubble.addActionListener(this);
		bnDimple.addActionListener(this);
		bnDimpleAFter.addActionListener(this);
		bnBrowse.addActionListener(this);
		bnBrowseBack.addActionListener(this);
		bnAvgBr.addActionListener(this);
		bnTh.addActionListener(this);
		bnPerWhite.addActionListener(this);
		bnDimpArea.addActionListener(this);
		bnPanProf.addActionListener(this);
		bnReg.addActionListener(this);
		bnClose.addActionListener(this);
		bnHelp.addActionListener(this);
		bnAbout.addActionListener(this);		

		// pack must run after every panel is added so the preferred size covers all of them. The
		// dialog is then fixed in size and centred before it is shown.
		add(pnMain);
		pack(); // sets the window size to preferred size
		setResizable(false);
	    GUI.center(this);
		setVisible(true);
		
    } 
	
	/**
	 * The method maps row to gridy and col to gridx, width and height to the grid span, and space
	 * to equal insets on all four sides. Anchor and fill are reset on every call, while weights
	 * are never set, so extra space is not distributed to any cell. For example, space 8 gives
	 * Insets(8,8,8,8).
	 */
	private void addComponent(JPanel pn, int row, int col, int width, int height, int space, JComponent comp){
		constraint.gridx	= col;
		constraint.gridy	= row;
		constraint.gridwidth = width;
		constraint.gridheight = height;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(space, space, space, space);
		constraint.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(comp, constraint);
		pn.add(comp);
		}	

	/**
	 * Components are told apart by comparing the event source with each field by reference. Events
	 * from the combo boxes and the checkbox fall through every branch and do nothing.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
			
	if (e.getSource() == bnClose) {
			dispose();
	}
	else if (e.getSource() == bnHelp) {
			IJ.showMessage("Help Tribology", help);
	}
	
	else if (e.getSource() == bnAbout) {
		IJ.showMessage("About Tribology", about);
	}
	
	else if (e.getSource() == bnBrowse) {
		// OpenDialog shows ImageJ's file chooser immediately and returns its directory and name.
		// When the chooser is cancelled, getFileName gives null.
		OpenDialog dial = new OpenDialog("Select a File");
		imageFi.directory = dial.getDirectory();
		imageFi.fileName = dial.getFileName();
		txtFileName.setText(imageFi.fileName);
		// a cancelled dialog counts as no file chosen
		if (imageFi.fileName == null)
			imageFi.fileName = "noname";
		
	}
	
	else if (e.getSource() == bnBrowseBack) {
		OpenDialog dialBack = new OpenDialog("Select a File");
		backFi.directory = dialBack.getDirectory();
		backFi.fileName = dialBack.getFileName();
		txtBackName.setText(backFi.fileName);
		// a cancelled dialog counts as no file chosen
		if (backFi.fileName == null)
			backFi.fileName = "noname";
		
	}
	else if (e.getSource() == bnSameLocDiffLed){
		// The same placeholder check guards every action that needs the main file. A cancelled
		// Browse also lands here, because the null name was turned back into "noname".
		if (imageFi.fileName.equals("noname")){
			IJ.error("You must choose an image file");
			IJ.showStatus("Status : Ready to run");
		}else{
		bnSameLocDiffLed.setEnabled(false);
		diffLedSel = (String)diffLedList.getSelectedItem();
		// The work runs inside this call, and the button is re-enabled only when the constructor
		// returns. Passing a clone means a later Browse that reassigns imageFi's name and
		// directory does not alter the object this run received.
		new BothImagesOfASection((FileInfo)imageFi.clone(), diffLedSel);
		bnSameLocDiffLed.setEnabled(true);
		}
	} // button function
	
	else if (e.getSource() == bnSameLocDiffCyc){
		if (imageFi.fileName.equals("noname")){
			IJ.error("You must choose an image file");
			IJ.showStatus("Status : Ready to run");
		}else{
		bnSameLocDiffCyc.setEnabled(false);
		sameLocSel = (String)sameLocList.getSelectedItem();
		new AllImagesOfASection((FileInfo)imageFi.clone(), sameLocSel);
		bnSameLocDiffCyc.setEnabled(true);
		}
	} // button function
	
	else if (e.getSource() == bnSameCycDiffLoc){
		if (imageFi.fileName.equals("noname")){
			IJ.error("You must choose an image file");
			IJ.showStatus("Status : Ready to run");
		}else{
		bnSameCycDiffLoc.setEnabled(false);
		sameCycSel = (String)sameCycList.getSelectedItem();
		new AllImagesOfACycle((FileInfo)imageFi.clone(), sameCycSel);
		bnSameCycDiffLoc.setEnabled(true);
		}
	} // button function
	
	else if (e.getSource() == bnPanIm){
		if (imageFi.fileName.equals("noname")){
			IJ.error("You must choose an image file");
			IJ.showStatus("Status : Ready to run");
		}else{
		Integer cycGet;
		Integer ledGet;
		Integer startGet;
		Integer endGet;
		Integer shiftGet;
		// All five fields must hold plain integers. parseInt throws on blanks, decimals or other
		// text before the button is disabled and the processing starts.
		cycGet = Integer.parseInt(cyc.getText());
		ledGet = Integer.parseInt(lednum.getText());
		startGet = Integer.parseInt(startF.getText());
		endGet = Integer.parseInt(endF.getText());
		shiftGet = Integer.parseInt(shiftPix.getText());
		bnPanIm.setEnabled(false);
		// The five parsed values are passed in field order as cycle, LED, first frame, last frame
		// and pixel shift, followed by the background checkbox state.
		new PanoramicConstruction((FileInfo)imageFi.clone(), cycGet, ledGet, startGet, endGet, shiftGet, cbBackground.isSelected());
		bnPanIm.setEnabled(true);
		}
	} // button function
	
	else if (e.getSource() == bnBubble){
		// Bubble extraction needs both files. The main image is checked first, so when neither is
		// chosen only the main-image error is shown.
		if (imageFi.fileName.equals("noname")){
			IJ.error("You must choose an image file");
			IJ.showStatus("Status : Ready to run");
		}
		else if (backFi.fileName.equals("noname")){
			IJ.error("You must choose an image file for background");
			IJ.showStatus("Status : Ready to run");
		}else{
		bnBubble.setEnabled(false);
		// Only the main FileInfo is cloned here, while backFi is passed as the dialog's own
		// object.
		new BubbleExtraction((FileInfo)imageFi.clone(), backFi);
		bnBubble.setEnabled(true);
		}
	} // button function
	
	else if (e.getSource() == bnDimple){
		 // Segmentation uses whatever image is active in ImageJ, not the file chosen with Browse.
		 int num = WindowManager.getImageCount();
		if (num == 0){
			IJ.error("You must have opened an image");
		}
		else{
		bnDimple.setEnabled(false);
			ImagePlus impOr = WindowManager.getCurrentImage();
			// Any non-null ROI on the active image is accepted and handed to DimpleSelection
			// together with the image.
			Roi roiCenter = impOr.getRoi();	
			if (roiCenter == null){
				IJ.error("You must choose the center of the dimple by the 'Point Selection Tool' on ImageJ main bar");
			}else{
                                new DimpleSelection(impOr, roiCenter);
			}
		bnDimple.setEnabled(true);
		}
	} 
	
	else if (e.getSource() == bnDimpleAFter){
		if (WindowManager.getImageCount() == 0){
			IJ.error("You must have opened an image");
		}
		else{
		bnDimpleAFter.setEnabled(false);
		// The "windowing" filter gets the stack of the current image. Any other choice, which here
		// can only be the second list entry, gets the current window instead.
		dimpleFiltSel = (String)dimpleFiltList.getSelectedItem();
		ImageStack imsFiltered;
		if (dimpleFiltSel.equals("windowing"))
			imsFiltered = FilteringAfterSegmentation.checkNextFrame(WindowManager.getCurrentImage().getStack());
		else
			imsFiltered = FilteringAfterSegmentation.startFromLastFrame(WindowManager.getCurrentWindow());
		// The filtered result always opens as a new image, leaving the source window unchanged by
		// this step.
		new ImagePlus("Filtered Stack", imsFiltered).show();
		bnDimpleAFter.setEnabled(true);
		}
	}
	
	
	else if (e.getSource() == bnAvgBr){
		bnAvgBr.setEnabled(false);
		// With no image open the empty branch runs, so the button is simply disabled and
		// re-enabled with no message.
		if ( WindowManager.getImageCount()==0);	
		else{
		ImagePlus imp = WindowManager.getCurrentImage();
		double[] arrayMean = StatisticalTools.averageBrightnessOfStack(imp);
		
		// The x values are 1-based frame numbers, one per returned mean. For example, three means
		// give x values 1, 2 and 3, and the x limits become 1 to 3.
		double[] arrayIndex = new double[arrayMean.length];
		for(int i=0; i<arrayIndex.length; i++) {
			arrayIndex[i]=i+1;
		}
		// noGridLines is a static setting in ImageJ's PlotWindow, so this affects every plot
		// opened afterwards, not only this one.
		PlotWindow.noGridLines = false;
		Plot plotReg = new Plot("Mean Brightness vs Frame Index","Frame Index", "Mean Brightness Value (xE6)", arrayIndex, arrayMean);
		// The axis limits are fitted exactly to the smallest and largest values of both arrays, so
		// the extreme points lie on the plot edges.
		plotReg.setLimits(GeneralStatistics.findMinimum(arrayIndex),
				GeneralStatistics.findMaximum(arrayIndex),
				GeneralStatistics.findMinimum(arrayMean),
				GeneralStatistics.findMaximum(arrayMean));	
		plotReg.setLineWidth(2);
		plotReg.addPoints(arrayIndex, arrayMean, 1);
		plotReg.show();
				}
		bnAvgBr.setEnabled(true);
	} // button function
	
	else if (e.getSource() == bnTh){
		bnTh.setEnabled(false);
		if ( WindowManager.getImageCount()==0);	
		else{
		ImagePlus imp = WindowManager.getCurrentImage();
		int sliceNum = imp.getNSlices();
		// The full slice range 1 to n is duplicated so that thresholding acts on a copy titled
		// "Image to be Thresholded" and not on the source stack. ImageJ's Threshold tool is then
		// opened.
		IJ.run("Duplicate...", "title=[Image to be Thresholded] duplicate range=1-"+sliceNum);  
		IJ.run("Threshold...");

		}
		bnTh.setEnabled(true);
	} // button function
	
	else if (e.getSource() == bnPerWhite){
		bnPerWhite.setEnabled(false);
		if ( WindowManager.getImageCount()==0);	
		else{
		ImagePlus imp = WindowManager.getCurrentImage();
		// This follows the same plotting steps as the brightness action, with the per-frame
		// white-pixel percentages on the y axis.
		double[] arrayPer = StatisticalTools.percentageOfWhitePixels(imp);
		
		double[] arrayIndex = new double[arrayPer.length];
		for(int i=0; i<arrayIndex.length; i++) {
			arrayIndex[i]=i+1;
		}
		PlotWindow.noGridLines = false;
		Plot plotReg = new Plot("White Pixel Percentage vs Frame Index","Frame Index", "White Pixel Percentage", arrayIndex, arrayPer);
		plotReg.setLimits(GeneralStatistics.findMinimum(arrayIndex),
				GeneralStatistics.findMaximum(arrayIndex),
				GeneralStatistics.findMinimum(arrayPer),
				GeneralStatistics.findMaximum(arrayPer));	
		plotReg.setLineWidth(2);
		plotReg.addPoints(arrayIndex, arrayPer, 1);
		plotReg.show();
				}
		bnPerWhite.setEnabled(true);
	} // button function
	
	else if (e.getSource() == bnDimpArea){
		bnDimpArea.setEnabled(false);
		if ( WindowManager.getImageCount()==0);	
		else{
		ImageWindow imw = WindowManager.getCurrentWindow();
		// Unlike the other two plots, this statistic is computed from the current window rather
		// than from its ImagePlus, and it plots pixel counts per frame.
		double[] arrayArea = StatisticalTools.DimpleArea(imw);
		
		double[] arrayIndex = new double[arrayArea.length];
		for(int i=0; i<arrayIndex.length; i++) {
			arrayIndex[i]=i+1;
		}
		PlotWindow.noGridLines = false;
		Plot plotReg = new Plot("White Area vs Frame Index","Frame Index", "Number of White Pixels", arrayIndex, arrayArea);
		plotReg.setLimits(GeneralStatistics.findMinimum(arrayIndex),
				GeneralStatistics.findMaximum(arrayIndex),
				GeneralStatistics.findMinimum(arrayArea),
				GeneralStatistics.findMaximum(arrayArea));	
		plotReg.setLineWidth(2);
		plotReg.addPoints(arrayIndex, arrayArea, 1);
		plotReg.show();
				}
		bnDimpArea.setEnabled(true);
	} // button function
	
	else if (e.getSource() == bnReg){
		bnReg.setEnabled(false);
		if ( WindowManager.getImageCount()==0);	
		else{
			ImagePlus imp = WindowManager.getCurrentImage();
			int sliceNum = imp.getNSlices();
		// Registration runs on a full duplicate titled "After Registration", using the rigid-body
		// transformation option of the ImageJ command named in the next call.
		IJ.run("Duplicate...", "title=[After Registration] duplicate range=1-"+sliceNum);
		WindowManager.getImage("After Registration");
		IJ.run("StackReg ", "transformation=[Rigid Body]");
				}
		bnReg.setEnabled(true);
	} // button function
	
	else if (e.getSource() == bnPanProf){
		bnPanProf.setEnabled(false);
		// The outer test already skips the branch when no image is open, so the inner error
		// message in this branch is never shown.
		if ( WindowManager.getImageCount()==0);	
		else{
			int num = WindowManager.getImageCount();
			if (num == 0){
				IJ.error("You must have opened an image");
			}
			else{
			// The profile is built by StatisticalTools without any argument from the dialog, so it
			// relies only on ImageJ's own state.
			StatisticalTools.ChannelProfile();
		
			}
		}
		bnPanProf.setEnabled(true);
	} // button function

}
}
