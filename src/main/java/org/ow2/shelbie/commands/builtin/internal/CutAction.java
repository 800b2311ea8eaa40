/*
 * Implements a shell "cut" command that reads standard input line by line and prints only chosen
 * fields or characters of each line. execute checks that exactly one of the field or character
 * lists was given and fills in delimiter defaults. It then parses that list into three pieces of
 * shared state: a sorted list of single positions, a minIndex for a leading "-M" range and a
 * maxIndex for a trailing "N-" range. printSelection combines the three to pick tokens from each
 * line. Each field access and private method call passes through a wrapper that either uses the
 * plain field or body, or hands the access to an InstanceManager that registered that name.
 */
package org.ow2.shelbie.commands.builtin.internal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.felix.gogo.commands.Action;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.Option;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.HandlerDeclaration;
import org.apache.felix.service.command.CommandSession;

/**
 * Option values are injected into the annotated fields before execute runs; indexes, minIndex and
 * maxIndex are filled by parseRanges from whichever list was given.
 */
@Command(scope = "shelbie",
        name = "cut",
        description = "remove sections from each line.")
@Component
@HandlerDeclaration("<sh:command xmlns:sh='org.ow2.shelbie'/>")
public class CutAction implements Action, Pojo {

    /**
     * Stays null when the public constructor is used, and then every ___ flag stays false, so all
     * getters, setters and wrappers use the plain fields and bodies.
     */
    private InstanceManager __im;
    /**
     * Each ___ flag is set by _setInstanceManager when the manager lists the matching name; once
     * true, reads and writes of that field go through onGet and onSet instead of the field itself.
     */
    private boolean ___fields;

    @Option(name = "-f",
            aliases = "--fields",
            required = false,
            multiValued = false,
            description = "select only these fields;  also print any line that contains no delimiter character, unless the -s option is specified. Exactly one of the --fields and --characters options should be specified.")
    private String fields;

    private boolean ___characters;

    @Option(name = "-c",
            aliases = "--characters",
            required = false,
            multiValued = false,
            description = "select only these characters. Exactly one of the --fields and --characters options should be specified.")
    private String characters;

    private boolean ___delimiter;

    @Option(name = "-d",
            aliases = "--delimiter",
            required = false,
            multiValued = false,
            description = "specify a delimiter instead of TAB for field delimiter")
    private String delimiter;

    private boolean ___onlyDelimited;

    @Option(name = "-s",
            aliases = "--only-delimited",
            required = false,
            multiValued = false,
            description = "do not print lines not containing delimiters")
    private Boolean onlyDelimited;

    private boolean ___outputDelimiter;

    @Option(name = "-o",
            aliases = "--output-delimiter",
            required = false,
            multiValued = false,
            description = "specify an output delimiter. The default is to use the input delimiter")
    private String outputDelimiter;

    private boolean ___indexes;
    /**
     * One-based positions from "N" and "N-M" elements, without duplicates and sorted ascending
     * once parsing ends.
     */
    private List<Integer> indexes;

    private boolean ___minIndex;
    /**
     * Upper bound M of a "-M" element, so positions 1..M are printed; 0 means no such element was
     * given.
     */
    private int minIndex;

    private boolean ___maxIndex;
    /**
     * Lower bound N of an "N-" element, so positions N to the end are printed; Integer.MAX_VALUE
     * means no such element.
     */
    private int maxIndex;

    // Set when the instance manager intercepts the corresponding method
    private boolean ___executeCommandSession;
    /**
     * The other flags follow the same rule for the private methods they name; when a flag is set,
     * entry, exit and errors of that method are reported to the manager.
     */
    private boolean ___printSelectionObjectArray;
    private boolean ___toCharacterArrayCharArray;
    private boolean ___handleCharactersSelectionString;
    private boolean ___handleFieldsSelectionString;
    private boolean ___parseRangesString;
    private boolean ___getIntFromStringString;

    public CutAction() {
        __im = null;
        setFields(null);
        setCharacters(null);
        setDelimiter(null);
        setOnlyDelimited(false);
        setOutputDelimiter(null);
        setIndexes(new ArrayList<>());
        setMinIndex(0);
        setMaxIndex(Integer.MAX_VALUE);
    }

    /**
     * Sets the manager first, so the default values assigned below already go through onSet for
     * any field the manager registered.
     */
    private CutAction(InstanceManager im) {
        _setInstanceManager(im);
        setFields(null);
        setCharacters(null);
        setDelimiter(null);
        setOnlyDelimited(false);
        setOutputDelimiter(null);
        setIndexes(new ArrayList<>());
        setMinIndex(0);
        setMaxIndex(Integer.MAX_VALUE);
    }

    @Override
    public Object execute(CommandSession session) throws Exception {
        // Without a registered interception the body runs directly; otherwise the manager sees the
        // call's entry, its result or its error, and the error is rethrown unchanged.
        if (!___executeCommandSession) {
            return __M_execute(session);
        }
        try {
            __im.onEntry(this, "execute$org_apache_felix_service_command_CommandSession", new Object[]{session});
            Object result = __M_execute(session);
            __im.onExit(this, "execute$org_apache_felix_service_command_CommandSession", result);
            return result;
        } catch (Throwable e) {
            __im.onError(this, "execute$org_apache_felix_service_command_CommandSession", e);
            throw e;
        }
    }

    private Object __M_execute(CommandSession session) throws Exception {

        // Exactly one of -f and -c must be present, so these two checks run before anything is
        // parsed.
        if (getFields() == null && getCharacters() == null) {
            throw new IllegalArgumentException("you must specify a list of characters or fields");
        } else if (getFields() != null && getCharacters() != null) {
            throw new IllegalArgumentException("only one type of list may be specified");
        } else if (getFields() != null) {

            if (getDelimiter() == null) {
                setDelimiter("\t");
            }

            if (getOutputDelimiter() == null) {
                // The output delimiter defaults to the input one, so "-f 1,3 -d :" turns "a:b:c"
                // into "a:c".
                setOutputDelimiter(getDelimiter());
            }

            parseRanges(getFields());

        } else {
            // In character mode no delimiter is ever set, so printSelection concatenates the
            // chosen characters with nothing between them.
            if (getDelimiter() != null || getOutputDelimiter() != null || getOnlyDelimited()) {
                throw new IllegalArgumentException("input/output delimiters and only-delimited options may be specified only when operating on fields");
            }

            parseRanges(getCharacters());
        }

        // Reads standard input until end of stream, handling one line at a time; the command
        // returns null because everything it produces is printed.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        while ((line = br.readLine()) != null) {
            if (getFields() != null) {
                handleFieldsSelection(line);
            } else if (getCharacters() != null) {
                handleCharactersSelection(line);
            }
        }
        return null;
    }

    private void printSelection(Object[] tokens) {
        if (!___printSelectionObjectArray) {
            __M_printSelection(tokens);
            return;
        }
        try {
            __im.onEntry(this, "printSelection$java_lang_Object__", new Object[]{tokens});
            __M_printSelection(tokens);
            __im.onExit(this, "printSelection$java_lang_Object__", null);
        } catch (Throwable e) {
            __im.onError(this, "printSelection$java_lang_Object__", e);
            throw e;
        }
    }

    private void __M_printSelection(Object[] tokens) {
        boolean firstSelection = true;

        // First prints positions 1..minIndex, bounded by the token count; firstSelection keeps a
        // delimiter from being printed before the first token.
        for (int i = 0; i < getMinIndex() && i < tokens.length; ++i) {
            if (!firstSelection && getOutputDelimiter() != null) {
                System.out.print(getOutputDelimiter());
            }
            System.out.print(tokens[i]);
            firstSelection = false;
        }

        for (Integer index : (List<Integer>) getIndexes()) {
            // Since indexes is sorted, stopping here is enough: positions at or past maxIndex are
            // printed by the last loop, and positions past the token count do not exist, so for
            // indexes [2,9] on 4 tokens only token 2 is printed.
            if (index >= getMaxIndex() || index > tokens.length) {
                // We break examining index as all further values are printed by the open-ended range
                break;
            }

            // Positions at or below minIndex were already printed by the first loop, so "-3,2"
            // prints token 2 only once.
            if (index > getMinIndex()) {
                if (!firstSelection && getOutputDelimiter() != null) {
                    System.out.print(getOutputDelimiter());
                }
                System.out.print(tokens[index - 1]);
                firstSelection = false;
            }
        }

        // Starting at the larger of maxIndex and minIndex+1 avoids repeats; e.g. "-2,4,6-" on
        // "a:b:c:d:e:f:g" prints a, b, then d, then f and g, giving "a:b:d:f:g".
        for (int i = Math.max(getMaxIndex(), getMinIndex() + 1); i <= tokens.length; ++i) {
            if (!firstSelection && getOutputDelimiter() != null) {
                System.out.print(getOutputDelimiter());
            }
            System.out.print(tokens[i - 1]);
            firstSelection = false;
        }
        System.out.println();
    }

    private Character[] toCharacterArray(char[] array) {
        if (!___toCharacterArrayCharArray) {
            return __M_toCharacterArray(array);
        }
        try {
            __im.onEntry(this, "toCharacterArray$char__", new Object[]{array});
            Character[] result = __M_toCharacterArray(array);
            __im.onExit(this, "toCharacterArray$char__", result);
            return result;
        } catch (Throwable e) {
            __im.onError(this, "toCharacterArray$char__", e);
            throw e;
        }
    }

    private Character[] __M_toCharacterArray(char[] array) {

        // A null array yields an empty array, which prints as an empty line.
        if (array == null) {
            return new Character[0];
        }

        Character[] clonedArray = new Character[array.length];
        for (int i = 0; i < array.length; ++i) {
            clonedArray[i] = array[i];
        }

        return clonedArray;
    }

    /**
     * @param line : the line that should be parsed and from which only characters should be printed
     */
    private void handleCharactersSelection(String line) {
        if (!___handleCharactersSelectionString) {
            __M_handleCharactersSelection(line);
            return;
        }
        try {
            __im.onEntry(this, "handleCharactersSelection$java_lang_String", new Object[]{line});
            __M_handleCharactersSelection(line);
            __im.onExit(this, "handleCharactersSelection$java_lang_String", null);
        } catch (Throwable e) {
            __im.onError(this, "handleCharactersSelection$java_lang_String", e);
            throw e;
        }
    }

    private void __M_handleCharactersSelection(String line) {
        // Each character becomes one token, so character positions are chosen by the same logic as
        // fields.
        printSelection(toCharacterArray(line.toCharArray()));
    }

    /**
     * @param line : the line that should be parsed and from which only fields should be printed
     */
    private void handleFieldsSelection(String line) {
        if (!___handleFieldsSelectionString) {
            __M_handleFieldsSelection(line);
            return;
        }
        try {
            __im.onEntry(this, "handleFieldsSelection$java_lang_String", new Object[]{line});
            __M_handleFieldsSelection(line);
            __im.onExit(this, "handleFieldsSelection$java_lang_String", null);
        } catch (Throwable e) {
            __im.onError(this, "handleFieldsSelection$java_lang_String", e);
            throw e;
        }
    }

    private void __M_handleFieldsSelection(String line) {
        // The quoted pattern makes the delimiter literal, and the limit -1 keeps trailing empty
        // fields, so "a:b:" splits into "a", "b" and "".
        String[] fieldsToPrint = line.split(Pattern.quote(getDelimiter()), -1);
        // A single token means no delimiter was found; an empty line also lands here, printed as
        // an empty line unless -s is given.
        if (fieldsToPrint.length == 1) {
            // Means that the line didn't contains any delimiter.
            // unless the -s option is specified, print the line anyway
            if (getOnlyDelimited()) {
                return;
            }
            System.out.println(line);
        } else {
            printSelection(fieldsToPrint);
        }
    }

    /**
     * Parse comma separated ranges of the form N[-[M]], N-M and -M and store
     * them.
     *
     * @param ranges : comma separated list of ranges of the forms N[-[M]], N-M and -M
     */
    private void parseRanges(String ranges) {
        if (!___parseRangesString) {
            __M_parseRanges(ranges);
            return;
        }
        try {
            __im.onEntry(this, "parseRanges$java_lang_String", new Object[]{ranges});
            __M_parseRanges(ranges);
            __im.onExit(this, "parseRanges$java_lang_String", null);
        } catch (Throwable e) {
            __im.onError(this, "parseRanges$java_lang_String", e);
            throw e;
        }
    }

    private void __M_parseRanges(String ranges) {
        // Each element is trimmed, so "1, 3" parses the same as "1,3".
        String[] elements = ranges.split(",");
        for (String element : elements) {
            element = element.trim();
            if (!element.contains("-")) {
                // In that case we deal with element of the form N with N >= 1
                int index = getIntFromString(element);
                // The contains check skips duplicates, so "2,2" or "1-3,2" store 2 only once.
                if (!getIndexes().contains(index)) {
                    getIndexes().add(index);
                }
            } else if (element.startsWith("-")) {
                // In that case we deal with element of the form -M with M >= 1
                element = element.substring(1);
                // With several "-M" elements the largest M is kept, so "-2,-5" prints positions
                // 1..5.
                setMinIndex(Math.max(getMinIndex(), getIntFromString(element)));
            } else if (element.endsWith("-")) {
                // In that case we deal with element of the form N- with N >= 1
                element = element.substring(0, element.length() - 1);
                // With several "N-" elements the smallest N is kept, so "7-,4-" prints from
                // position 4 on.
                setMaxIndex(Math.min(getMaxIndex(), getIntFromString(element)));
            } else {
                // In that case we deal with element of the form N-M with 1 <= N <= M
                String[] bounds = element.split("-");
                // An element like "3--5" splits into three parts and is rejected here; "3-5" gives
                // the bounds 3 and 5.
                if (bounds.length != 2) {
                    throw new IllegalArgumentException("Invalid range '"
                            + element
                            + "'. Allowed values are N N- N-M -M where N and M are integer greater or equals to 1");
                }

                int start = getIntFromString(bounds[0]);
                int end = getIntFromString(bounds[1]);

                // Adds every position from start to end inclusive; "3-5" adds 3, 4 and 5.
                for (int index = start; index <= end; ++index) {
                    if (!getIndexes().contains(index)) {
                        getIndexes().add(index);
                    }
                }
            }
        }
        // printSelection stops at the first out-of-range position, which only works if the list is
        // sorted ascending.
        Collections.sort(getIndexes());
    }

    private int getIntFromString(String element) {
        if (!___getIntFromStringString) {
            return __M_getIntFromString(element);
        }
        try {
            __im.onEntry(this, "getIntFromString$java_lang_String", new Object[]{element});
            int result = __M_getIntFromString(element);
            __im.onExit(this, "getIntFromString$java_lang_String", result);
            return result;
        } catch (Throwable e) {
            __im.onError(this, "getIntFromString$java_lang_String", e);
            throw e;
        }
    }

    private int __M_getIntFromString(String element) {
        int value;
        try {
            // Text that is not an integer is reported as an IllegalArgumentException naming the
            // element, and so is any value below 1; both are thrown to the caller of execute.
            value = Integer.parseInt(element);
            if (value < 1) {
                throw new IllegalArgumentException("Invalid range '"
                        + element
                        + "'. Allowed values are 'N', 'N-', 'N-M' and '-M' where N and M are integer greater or equals to 1");
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid range '"
                    + element
                    + "'. Allowed values are 'N', 'N-', 'N-M' and '-M' where N and M are integer greater or equals to 1");
        }
        return value;
    }

    private void _setInstanceManager(InstanceManager im) {
        // A null manager leaves every flag false, so the instance behaves as a plain object.
        if (im == null) {
            return;
        }
        __im = im;
        // Only names found in the registered sets switch their flag on; a null set leaves all
        // flags of that kind off.
        Set __fields = __im.getRegistredFields();
        if (__fields != null) {
            if (__fields.contains("characters")) {
                ___characters = true;
            }
            if (__fields.contains("delimiter")) {
                ___delimiter = true;
            }
            if (__fields.contains("fields")) {
                ___fields = true;
            }
            if (__fields.contains("indexes")) {
                ___indexes = true;
            }
            if (__fields.contains("maxIndex")) {
                ___maxIndex = true;
            }
            if (__fields.contains("minIndex")) {
                ___minIndex = true;
            }
            if (__fields.contains("onlyDelimited")) {
                ___onlyDelimited = true;
            }
            if (__fields.contains("outputDelimiter")) {
                ___outputDelimiter = true;
            }
        }
        Set __methods = __im.getRegistredMethods();
        if (__methods != null) {
            if (__methods.contains("execute$org_apache_felix_service_command_CommandSession")) {
                ___executeCommandSession = true;
            }
            if (__methods.contains("printSelection$java_lang_Object__")) {
                ___printSelectionObjectArray = true;
            }
            if (__methods.contains("toCharacterArray$char__")) {
                ___toCharacterArrayCharArray = true;
            }
            if (__methods.contains("handleCharactersSelection$java_lang_String")) {
                ___handleCharactersSelectionString = true;
            }
            if (__methods.contains("handleFieldsSelection$java_lang_String")) {
                ___handleFieldsSelectionString = true;
            }
            if (__methods.contains("parseRanges$java_lang_String")) {
                ___parseRangesString = true;
            }
            if (__methods.contains("getIntFromString$java_lang_String")) {
                ___getIntFromStringString = true;
            }
        }
    }

    /**
     * Returns the manager given at construction, or null for an instance made with the public
     * constructor.
     */
    public ComponentInstance getComponentInstance() {
        return __im;
    }

    /**
     * Every getter and setter below uses the same pattern: the plain field while its flag is off,
     * otherwise onGet or onSet on the manager.
     */
    String getFields() {
        if (!___fields) {
            return fields;
        }
        return (String) __im.onGet(this, "fields");
    }

    void setFields(String value) {
        if (!___fields) {
            fields = value;
            return;
        }
        __im.onSet(this, "fields", value);
    }

    String getCharacters() {
        if (!___characters) {
            return characters;
        }
        return (String) __im.onGet(this, "characters");
    }

    void setCharacters(String value) {
        if (!___characters) {
            characters = value;
            return;
        }
        __im.onSet(this, "characters", value);
    }

    String getDelimiter() {
        if (!___delimiter) {
            return delimiter;
        }
        return (String) __im.onGet(this, "delimiter");
    }

    void setDelimiter(String value) {
        if (!___delimiter) {
            delimiter = value;
            return;
        }
        __im.onSet(this, "delimiter", value);
    }

    Boolean getOnlyDelimited() {
        if (!___onlyDelimited) {
            return onlyDelimited;
        }
        return (Boolean) __im.onGet(this, "onlyDelimited");
    }

    void setOnlyDelimited(Boolean value) {
        if (!___onlyDelimited) {
            onlyDelimited = value;
            return;
        }
        __im.onSet(this, "onlyDelimited", value);
    }

    String getOutputDelimiter() {
        if (!___outputDelimiter) {
            return outputDelimiter;
        }
        return (String) __im.onGet(this, "outputDelimiter");
    }

    void setOutputDelimiter(String value) {
        if (!___outputDelimiter) {
            outputDelimiter = value;
            return;
        }
        __im.onSet(this, "outputDelimiter", value);
    }

    List getIndexes() {
        if (!___indexes) {
            return indexes;
        }
        return (List) __im.onGet(this, "indexes");
    }

    void setIndexes(List value) {
        if (!___indexes) {
            indexes = value;
            return;
        }
        __im.onSet(this, "indexes", value);
    }

    int getMinIndex() {
        if (!___minIndex) {
            return minIndex;
        }
        // The manager returns an object, so int fields are unboxed from Integer here and boxed
        // again when passed to onSet.
        return ((Integer) __im.onGet(this, "minIndex")).intValue();
    }

    void setMinIndex(int value) {
        if (!___minIndex) {
            minIndex = value;
            return;
        }
        __im.onSet(this, "minIndex", value);
    }

    int getMaxIndex() {
        if (!___maxIndex) {
            return maxIndex;
        }
        return ((Integer) __im.onGet(this, "maxIndex")).intValue();
    }

    void setMaxIndex(int value) {
        if (!___maxIndex) {
            maxIndex = value;
            return;
        }
        __im.onSet(this, "maxIndex", value);
    }

}
