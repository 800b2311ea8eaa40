/*
 * Checks the cut command end to end by running command lines through HostShell and comparing what
 * it prints with the expected text. withStreams points System.in at the input text, captures
 * System.out while the command runs, and then restores both streams. The tests cover field and
 * character selection and the exact error messages for bad options. The last test builds CutAction
 * on a mocked iPOJO InstanceManager and checks that its field reads and method calls go through
 * that manager.
 */
package org.ow2.shelbie.commands.builtin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.service.command.CommandSession;
import org.junit.Test;

public class CutActionTest {

    /**
     * Lets the lambdas passed to withStreams throw checked exceptions, which Runnable cannot.
     */
    private interface Call {
        void run() throws Exception;
    }

    /** Runs the call with the given text on System.in and returns what it printed on System.out. */
    private static String withStreams(String input, Call call) throws Exception {
        // The originals are kept so the finally block can restore them even when the call throws,
        // leaving the real streams for later tests.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            call.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Normalising the platform line separator lets the expected strings use \n everywhere.
        return printed.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    private static String cut(String input, String commandLine) throws Exception {
        return withStreams(input, () -> HostShell.execute(commandLine));
    }

    @Test
    public void cutsFields() throws Exception {
        // Ranges 8-,3-4,-1,6 select fields 1,3,4,6,8,9 (a,c,d,f,h,i), printed in input order and
        // joined by ':'; "1,2,3" has only fields 1 and 3 of these; a line with no delimiter is
        // printed unchanged.
        assertEquals("a:c:d:f:h:i\n1:3\nno delimiter\n",
                cut("a,b,c,d,e,f,g,h,i\n1,2,3\nno delimiter\n", "cut -f 8-,3-4,-1,6 -d , -o :"));
        // -s drops "no delimiter"; "a," gives field 1 only, and "a,b," gives "a" plus an empty
        // third field, hence "a,".
        assertEquals("x,z\na\na,\n", cut("x,y,z\nno delimiter\na,\na,b,\n", "cut -s -f 1,3 -d ,"));
        // With no -d the delimiter is a tab.
        assertEquals("b\tc\n", cut("a\tb\tc\n", "cut -f 2-"));
    }

    @Test
    public void cutsCharacters() throws Exception {
        // Positions 1,2,4,6,7,9,10,11 of abcdefghijk give abdfgijk; "abc" keeps ab, and an empty
        // line stays empty.
        assertEquals("abdfgijk\nab\n\n", cut("abcdefghijk\nabc\n\n", "cut -c 9-,6-7,4,-2"));
    }

    @Test
    public void refusesWrongOptionsAndRanges() throws Exception {
        String[][] cases = {
                {"cut -d ,", "you must specify a list of characters or fields"},
                {"cut -f 1 -c 1", "only one type of list may be specified"},
                {"cut -c 1 -d ,", "input/output delimiters and only-delimited options may be specified only when operating on fields"},
                {"cut -f 0", "Invalid range '0'. Allowed values are 'N', 'N-', 'N-M' and '-M' where N and M are integer greater or equals to 1"},
                {"cut -f x", "Invalid range 'x'. Allowed values are 'N', 'N-', 'N-M' and '-M' where N and M are integer greater or equals to 1"},
                {"cut -f 1-2-3", "Invalid range '1-2-3'. Allowed values are N N- N-M -M where N and M are integer greater or equals to 1"},
        };
        for (String[] c : cases) {
            try {
                // The input does not matter here; fail is reached only if no exception was thrown.
                cut("a,b\n", c[0]);
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    @Test
    public void runsThroughAnInstanceManager() throws Exception {
        // Method id that onEntry and onExit are expected to receive for execute(CommandSession).
        String execute = "execute$org_apache_felix_service_command_CommandSession";
        InstanceManager im = mock(InstanceManager.class);
        // Because these fields are registered, CutAction's reads of them go through onGet, so
        // fields is "2" and delimiter is "," without any option parsing.
        when(im.getRegistredFields()).thenReturn(new HashSet<>(Arrays.asList("fields", "delimiter")));
        when(im.getRegistredMethods()).thenReturn(Collections.singleton(execute));
        when(im.onGet(any(), eq("fields"))).thenReturn("2");
        when(im.onGet(any(), eq("delimiter"))).thenReturn(",");
        // The InstanceManager constructor is not public, so it is reached through reflection.
        Constructor<CutAction> constructor = CutAction.class.getDeclaredConstructor(InstanceManager.class);
        constructor.setAccessible(true);
        CutAction action = constructor.newInstance(im);
        CommandSession session = mock(CommandSession.class);

        // Field 2 of "a,b,c" split on ',' is b.
        assertEquals("b\n", withStreams("a,b,c\n", () -> action.execute(session)));
        verify(im).onEntry(eq(action), eq(execute), any());
        // execute is expected to report a null return value on exit.
        verify(im).onExit(action, execute, null);
        assertSame(im, action.getComponentInstance());
    }
}
