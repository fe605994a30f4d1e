package imageprocessing;

import ij.IJ;
import ij.gui.GUI;
import ij.io.FileInfo;
import ij.io.OpenDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

 /**
 * This class is to define a dialog for reading a series of text files.
 * The selected file is passed to imageprocessing.ReadMultipleXYZFiles.
 */
public class DialogTxt extends JDialog implements ActionListener{
    
    
    private GridBagLayout layout = new GridBagLayout(); // layout manager
    private GridBagConstraints constraint = new GridBagConstraints();
    private FileInfo imageFi = new FileInfo(); // file info
    private JTextField txtFileName; // file name
    private JButton bnBrowse = new JButton("Browse"); // button for browsing images
    private JButton bnRun = new JButton("Run"); // button for running the ReadMultipleXYZFiles
    private JButton bnClose = new JButton("Close"); // button for closing the dialog
    
    private JCheckBox cbAllFiles = new JCheckBox("Read All Files"); 
    private Font font = new Font("Arial", Font.PLAIN, 10);
    
    /** Creates a new instance of DialogTxt */
    public DialogTxt(){
        // "noname" is the value the Run handler checks for, so Run refuses to start until Browse
        // has set a real file name.
        imageFi.fileName = "noname"; // initiate the file name as noname
        JPanel pnFiles = new JPanel(); // panel for file information 
        pnFiles.setLayout(layout); // Use GridBagLayout for this panel
        JLabel txtFileInfo = new JLabel("File: ");
        txtFileName = new JTextField(30); // text field for image information
        txtFileName.setEditable(false); // can not be edited
        JToolBar t = new JToolBar(); // tool bar, not floatable
        t.setFloatable(false);
        t.add(txtFileInfo);
        t.add(txtFileName);
        t.add(bnBrowse); // add browse button here
        addComponent(pnFiles,0,0,1,1,1,t);
        addComponent(pnFiles,1,0,1,1,1,cbAllFiles);
        pnFiles.setBorder(BorderFactory.createTitledBorder("TXT File Reader"));
        
        JPanel pnButton = new JPanel(layout); // create a sub-panel for buttons
        pnButton.add(bnRun);
        pnButton.add(bnClose);
        
        JPanel pnMain = new JPanel(layout); // create a panel for all
        addComponent(pnMain,0,0,1,1,8,pnFiles);
        addComponent(pnMain,1,0,1,1,8,pnButton);
        
        bnBrowse.addActionListener(this); // add action listener for the buttons
        bnRun.addActionListener(this);
        bnClose.addActionListener(this);
        add(pnMain);
        
        // pack() must run before GUI.center so the final dialog size is known when centering;
        // JDialog is modeless by default, so setVisible returns at once.
        pack(); // display the dialog
        setResizable(false);
        GUI.center(this); 
        this.setVisible(true);
        
    }
    
    /**
     * The one shared constraint object is reused for every component, so each call sets again
     * every field the layout relies on. space is applied to all four insets.
     */
    private void addComponent(JPanel pn,int row, int col,int width,int height,int space,JComponent comp){
        constraint.gridx = col;
        constraint.gridy = row;
        constraint.gridwidth = width;
        constraint.gridheight = height;
        constraint.anchor = GridBagConstraints.NORTHWEST;
        constraint.insets = new Insets(space,space,space,space);
        constraint.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(comp,constraint);
        pn.add(comp);
    }
    
    
    @Override
    public synchronized void actionPerformed(ActionEvent e){
        if(e.getSource() == bnClose){ // respond to the pressing of "Close" button
            dispose(); // just close the dialog
        }else if(e.getSource() == bnBrowse){ // respond to the pressing of "Browse" button
            OpenDialog dial = new OpenDialog("Select a File"); // open a dialog for browsing file
            // Directory and name are both stored because ReadMultipleXYZFiles gets the whole
            // FileInfo, not just the name.
            imageFi.directory = dial.getDirectory(); // get file directory
            // A cancelled browse yields a null name, which the Run handler treats the same as
            // "noname".
            imageFi.fileName = dial.getFileName(); // get file name
            this.txtFileName.setText(imageFi.fileName); // put the file names in the text field.
        }else if(e.getSource() == bnRun){ // respond to the pressing of "Run" button
            
            // The null test must come first, or equals would throw after a cancelled browse.
            if(imageFi.fileName == null || (imageFi.fileName).equals("noname")){ // no file selected or browsing was cancelled
                IJ.error("You must choose an image file");
                IJ.showStatus("Status : Ready to run");
            }else{ // if a file has been selected
                IJ.log(" "+cbAllFiles.isSelected());
                // The check box is read at the moment Run is pressed, not when it is ticked.
                new ReadMultipleXYZFiles(imageFi,cbAllFiles.isSelected());
            }
        }
    }
    
}
