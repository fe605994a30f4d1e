import imageprocessing.DialogTxt;

/**<h2>TXTReader</h2><br>
*<p>
*TXTReader.java<br>
*Opens the dialog for reading .txt files<br>
*
*/
public class TXTReader
{
    /**
     * Open Dialog 
     */
    public TXTReader(){
        // Creating this object only opens the dialog; nothing else is kept.
        new DialogTxt();
    }
}
