package ch.ralleren.util.arg;

/**
* Implementation of the UsageConverter interface. A converter helps to generate human
* readable help files. Formating parameters like columns and whitespaces can be set.
*
*/
public class HelpConverter implements UsageConverter {

   /**
    * Converts all values into help text.
    * <p>
    * Stylistic differences between different help formats and corresponding parts of arguments:<br><br>
    * Usual help format: <code>[name]</code><br>
    * Optional name parts: <code> [ . . . ] <code><br>
    * Selected name parts: <code> [ . . . ] <code><br>
    * Iterated name parts: <code>{ . . . } <code><br>
    *
    * @param name The name of the argument or container converted into the help format.
    * To use default format only paranthesis are added.
    * @see UsageConverter
    * @see HelpConverter#convertSubName
    */
    public void convertArgSynopsis(String name) {

        name = name.trim();

        // Flushes the current synopsis line when adding this entry would pass lineMax_. Entries
        // are never split across lines.
        if ((currSynopsis_.length()+OPTION_OPEN.length()+name.length()+OPTION_CLOSE.length()+1) > lineMax_ )  {

            synopsis_ = synopsis_ + currSynopsis_ + "\n";
            currSynopsis_ = "";
        }

        // Every entry is bracketed as optional, e.g. "[port] ".
        currSynopsis_ =  currSynopsis_ + OPTION_OPEN + name + OPTION_CLOSE + " ";

    }

    public void convertArgName(String name)  {

        name = name.trim();
        // Each argument starts a new paragraph. The name is padded on currLine_ up to the
        // description column.
        helpText_ =  helpText_ + "\n";

        currLine_ =  currLine_ + name;

        // let's fill and position the cursor for the description …
        fillUp();
    }

    /**
    * Converts the usage text into help text fitting into the available space.
    *
    * @param name The description of an argument or container.
    */
    public void convertArgUsage(String name) {
        // The inner loop copies characters until the line is one past lineMax_ or the text ends.
        // The line is then broken at the last suitable blank or dot.
        int pos = 0;
        int breakPos = 0;
        String buffer = "";

        name = name.trim();

        // start printing the description ...
        while (pos < name.length()) {

            // get more words to fill the line ...
            while (currLine_.length() <= lineMax_ ) {
                // append this character to the line
                currLine_ = currLine_ + name.charAt(pos);
                pos ++;

                if (pos >= name.length()) break;
            }

            // find blank to ensure breaking words apart ...
            breakPos = currLine_.lastIndexOf(' ');

            // Additional check for literal references to classes ...
            if (breakPos <= (fillPos_ + 5)) {
                // A break at or before fillPos_+5 would leave almost no description text on the
                // line, so the last '.' is tried instead.
                breakPos = currLine_.lastIndexOf('.');
            }

            // check whether a pos was found ...
            if (breakPos <= (fillPos_ + 5)) {
                // -1 forces the else branch, which emits the line as it is, even in mid-word.
                breakPos = -1;
            }

            // check whether it could be a linebreak in the middle of a word ..
            if ((pos < name.length()) && (name.charAt(pos) !=  ' ') && (breakPos > 0)) {

                // cut Line ...
                buffer = currLine_.substring(breakPos);
                // The part after the break point moves to the next line, after padding to the
                // description column.
                buffer = buffer.trim();
                currLine_ = currLine_.substring(0,breakPos);

                // insert line
                helpText_ =  helpText_ + currLine_ + "\n";

                // preset currLine_
                currLine_ = "";

                // let's fill and position the cursor for the description …
                fillUp();

                // now append stuff
                currLine_ = currLine_ + buffer;

            } else {
                // insert line and continue ...
                helpText_ =  helpText_ + currLine_ + "\n";

                // preset currLine_ and fill ...
                currLine_ = "";
                // No padding after the final line, so no indented empty line is left over.
                if (pos < name.length())  {
                    fillUp();
                }
            }

        }
    }


    /**
    * Converts the name and description of elements into help text.
    *
    * @param name The name of an element with a given description.
    * @param description The description for the element.
    */
    public void convertSubName(String name,String description) {
        int pos = 0;

        // An element with an empty description produces no output at all.
        if (description.length()>0) {
            currLine_ = "";

            fillUp();

            name = name.trim();
            // Produces, after padding, a line such as "port = " followed by the wrapped
            // description.
            currLine_ =  currLine_ + name + " = ";

            convertArgUsage(description);
        }
    }

    /**
    * Converts general descriptions into help text.
    * Usage for unduplicated descriptions.
    * @param description The description to be printed.
    */
    public void convertGeneralDescription(String description)  {
        int pos = 0;
        currLine_ = "";

        fillUp();
        convertArgUsage(description);
    }

    /**
    * Inserts the specified number of linebreaks into the output.
    * Normally this method is used to generate empty lines in
    * in the help text.
    * @param lines The number of linfeets to be inserted.
    */
    public void convertSpacer(int lines)  {
        int count  = 0;
        for(count = 0;count  < lines;count ++) {
            helpText_ =  helpText_ + "\n";
        }
    }


    /**
    * Converts a title into the usage output.
    *
    * @param title The title to be printed.
    */
    public void convertTitle(String title)  {
       // one linebreak before the title, two after it ...
       convertSpacer(1);
       helpText_ =  helpText_ + title;
       convertSpacer(2);

    }

    /**
    * Re-initializes the UsageConverter.
    */
    public void resetConverter()  {
           helpText_ = "";
           currLine_ = "";
           synopsis_ = "";
           currSynopsis_ = "";

           // set default values ...
           nameLength_ = 20;

           // fillPos_ is not recomputed here. setSynopsisLength or setNameDescriptionSpace must
           // follow, as ArgFacade.buildHelp does.
           lineMax_ = 79;
           nameDescriptionSpace_ = 4;
    }

    /**
    * @return The usage help.
    */
    public String getUsage() {
        return helpText_;
    }

    /**
    * @return The synopsis help.
    */
    public String getSynopsis()  {

        // Flushing empties currSynopsis_, so calling this again does not append the pending line
        // twice.
        if (currSynopsis_.length() > 0) {
            synopsis_ = synopsis_ + currSynopsis_;
            currSynopsis_ = "";
        }

        // Removes the trailing blank left by the last "[name] " entry.
        synopsis_ = synopsis_.trim();

        return synopsis_;
    }


    // methods to set parameters for formated output

    /**
    * Sets the maximum number of columns used for the output.
    *
    * @param max The maximum number of columns  used for the output. A good choice is 79.
    */
    public void setLineMax(int max) {
       lineMax_ = max;
    }

    /**
    * Sets the number of whitespaces between names and their description printed in the output.
    *
    * @param space The number of whitespaces between the name and its description.
    */
    public void setNameDescriptionSpace(int space)  {
       nameDescriptionSpace_ = space;
       // With nameLength_ 20 and a space of 4, fillPos_ is 23. fillUp pads to 23 and adds one
       // blank, so descriptions start at index 24.
       fillPos_ = nameLength_ + nameDescriptionSpace_ -1;
    }

    /**
    * Makes sure that the synopsis of elements has the given length if they
    * are shorter than the value sete. If they are longer the descriptions are buildt
    * directly behind them. The length is limited to NAME_MAX_LENGTH.
    *
    * @param length The sopsis length for the arguments.
    */
    public void setSynopsisLength(int length) {
        // Lengths of 30 or more are clamped to 30. Longer names push their own description right
        // instead of widening the column for all.
        if (length < NAME_MAX_LENGTH) {
            nameLength_ = length;
        } else {
            nameLength_ = NAME_MAX_LENGTH;
        }
        fillPos_ = nameLength_ + nameDescriptionSpace_ -1;
    }



    /**
    * Fills up the current lines with blanks to have the same column position used for all
    * elements preparing the arguments synopsis.
    *
    */
    private void fillUp() {
        // Never truncates. A line already at or past fillPos_ gets only the single blank below.
        while (currLine_.length() < fillPos_) {
            currLine_ = currLine_ + " ";
        }

       // save insert blank to ensure that at least one column is
       // left before the description
       currLine_ = currLine_ + " ";
    }

    private int lineMax_ = 79;
    private int nameDescriptionSpace_ = 3;
    private int nameLength_ = 20;
    /**
     * Holds only until a setter recomputes it with the same sum minus one.
     */
    private int fillPos_= nameLength_ + nameDescriptionSpace_;
    private String helpText_ = "";
    private String currLine_ = "";

    private String synopsis_ = "";
    private String currSynopsis_ = "";

    public static final String OPTION_OPEN = "[";
    public static final String OPTION_CLOSE = "]";
    public static final String SELECTION_OPEN = "[";
    public static final String SELECTION_SEPARATOR = "|";
    public static final String SELECTION_CLOSE = "]";
    public static final String ITERATION_OPEN = "{";
    public static final String ITERATION_CLOSE = "}";
    public static final String MODIFIER_OPEN = "<";
    public static final String MODIFIER_CLOSE = ">";

    private static final int    NAME_MAX_LENGTH = 30;

}
