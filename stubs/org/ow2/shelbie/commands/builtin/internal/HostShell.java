/*
 * Stand-in for the OSGi shell that loads this bundle, which is not to be had here. It does the
 * host's part and no more: it registers the cut command with the real Gogo command processor,
 * whose action preparator fills the @Option fields, and executes one command line.
 */
package org.ow2.shelbie.commands.builtin.internal;

import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.basic.SimpleCommand;
import org.apache.felix.gogo.runtime.CommandProcessorImpl;
import org.apache.felix.gogo.runtime.threadio.ThreadIOImpl;
import org.apache.felix.service.command.CommandSession;

public class HostShell {

    public static void main(String[] args) throws Exception {
        try {
            execute(String.join(" ", args));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Runs a command line in a new session on System.in, System.out and System.err.
     */
    static Object execute(String commandLine) throws Exception {
        CommandProcessorImpl processor = new CommandProcessorImpl(new ThreadIOImpl());
        Command command = CutAction.class.getAnnotation(Command.class);
        processor.addCommand(command.scope(), new SimpleCommand(CutAction.class), command.name());
        CommandSession session = processor.createSession(System.in, System.out, System.err);
        try {
            return session.execute(commandLine);
        } finally {
            session.close();
        }
    }
}
