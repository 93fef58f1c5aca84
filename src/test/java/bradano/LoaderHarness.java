package bradano;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.TitledBorder;

/**
 * Test launcher, run in a JVM of its own: starts ApplicationLoader as the program does, prints
 * every dialog and, as the program ends, the title of the panel in the shown window, and answers
 * the dialogs as a person would, so that the test reads what was shown and the real exit code.
 * The first argument is the mode: install, uninstall (doInstall = false), cancel (presses Cancel
 * once the window opens), view (View Error on the error dialog) or close (closes the main window
 * instead of answering the result dialog).
 */
public class LoaderHarness {

    public static void main(String[] args) {
        String mode = args[0];
        // Every mode except uninstall runs an install.
        ApplicationLoader.doInstall = !"uninstall".equals(mode);
        // System.exit runs this before the process ends, so the panel is read even when the program
        // exits before the window's WINDOW_OPENED event is dispatched.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Frame frame : Frame.getFrames()) {
                // Only frames still showing are searched for the panel.
                Component panel = frame.isShowing() ? find(frame, InstallProgressPanel.class::isInstance) : null;
                if (null != panel) {
                    System.out.println("PANEL " + ((TitledBorder) ((InstallProgressPanel) panel).getBorder()).getTitle());
                }
            }
        }));
        // WINDOW_OPENED comes once per window, the first time it is shown, so each window is
        // handled once.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() != WindowEvent.WINDOW_OPENED) {
                return;
            }
            Window window = ((WindowEvent) event).getWindow();
            if (window instanceof JFrame) {
                if ("cancel".equals(mode)) {
                    button(window, "Cancel").doClick();
                    // Printed straight after the click, so the output holds the task label the
                    // cancel left.
                    System.out.println("TASK " + InstallCodePanel.panel_.jTaskprogressLabel_.getText());
                }
            }
            else if (window instanceof JDialog) {
                JOptionPane pane = (JOptionPane) find(window, JOptionPane.class::isInstance);
                System.out.println("DIALOG " + ((JDialog) window).getTitle() + ": " + pane.getMessage());
                if ("close".equals(mode)) {
                    // Closes the owner window and leaves the result dialog unanswered.
                    window.getOwner().dispatchEvent(new WindowEvent(window.getOwner(), WindowEvent.WINDOW_CLOSING));
                }
                else {
                    // In view mode, View Error is pressed when the dialog has it. Otherwise the
                    // first button found is pressed.
                    AbstractButton viewError = button(window, "View Error");
                    ("view".equals(mode) && null != viewError ? viewError : (AbstractButton) find(window, AbstractButton.class::isInstance)).doClick();
                }
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        // The arguments after the mode go to ApplicationLoader unchanged.
        ApplicationLoader.main(Arrays.copyOfRange(args, 1, args.length));
    }

    private static AbstractButton button(Component window, String text) {
        return (AbstractButton) find(window, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
    }

    /**
     * Searches depth first, the component before its children, and returns the first match.
     * Returns null when none matches.
     */
    private static Component find(Component component, Predicate<Component> match) {
        if (match.test(component)) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component found = find(child, match);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }
}
