/*
 * Offers one quick-fix proposal that, when applied, adds the library entries to the Java project
 * that owns the compilation unit in the invocation context. The apply step calls
 * APIPlugin.addLanvotroTestLib and shows any exception in a dialog on the active workbench
 * window's shell. The other methods return fixed text, no image and no context information. The
 * selection they report is the context's own offset and length. The three text values are built
 * once by the static initializers and stored in strings.
 */
package com.lanvotro.eclipse.api.quickfix;

import com.lanvotro.eclipse.api.APIPlugin;
import com.lanvotro.eclipse.core.util.PluginUtils;

import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * A quickfix for adding the lanvotro library to the project
 */
public class AddLanvotroTestLibProposal implements IJavaCompletionProposal {
  /**
   * Set once at construction and read by both apply and getSelection, so the project that gets
   * changed and the reported selection always come from the same invocation.
   */
  private final IInvocationContext context;
  /**
   * Filled at class initialization by the static blocks at the end of the file: index 0 is the
   * error-dialog message, index 1 the additional info and index 2 the display label.
   */
  private static String[] strings = new String[3];

  public AddLanvotroTestLibProposal(IInvocationContext context) {
    this.context = context;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getRelevance()
   */
  public int getRelevance() {
    return 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#apply(org.eclipse.jface.text.IDocument)
   */
  public void apply(IDocument document) {
    IWorkbenchWindow workbenchWindow = APIPlugin.getDefault().getWorkbench()
        .getActiveWorkbenchWindow();
    // Without an active window there is no shell for error reporting, so the proposal returns
    // without touching the project's classpath at all.
    if (workbenchWindow == null)
      return;
    try {
      APIPlugin
          .addLanvotroTestLib(context.getCompilationUnit().getJavaProject());
    }
    catch (Exception e) {
      PluginUtils.displayExceptionInfo(workbenchWindow.getShell(), e,
          strings[0]);
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getSelection(org.eclipse.jface.text.IDocument)
   */
  public Point getSelection(IDocument document) {
    // The document is never edited, so the selection after applying is simply the one the quick
    // fix was invoked with.
    return new Point(context.getSelectionOffset(), context.getSelectionLength());
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getAdditionalProposalInfo()
   */
  public String getAdditionalProposalInfo() {
    return strings[1];
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getDisplayString()
   */
  public String getDisplayString() {
    return strings[2];
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getImage()
   */
  public Image getImage() {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getContextInformation()
   */
  public IContextInformation getContextInformation() {
    return null;
  }

  /**
   * Works in place on the given array: each char is XORed with a key picked by its index mod 5,
   * using 83, 44, 110, 21 and then 91. For example, index 7 gives 7 % 5 = 2 and so key 110. The
   * result is interned, so equal values share one String instance.
   */
  private static String decodeString(char[] chars) {
    int size = chars.length, i = 0;
    while (size > i) {
      switch (i % 5) {
      case 0:
        chars[i] = (char) (chars[i] ^ 83);
        break;

      case 1:
        chars[i] = (char) (chars[i] ^ 44);
        break;

      case 2:
        chars[i] = (char) (chars[i] ^ 110);
        break;

      case 3:
        chars[i] = (char) (chars[i] ^ 21);
        break;

      default:
        chars[i] = (char) (chars[i] ^ 91);
        break;

      }
      i++;
    }
    return new String(chars).intern();
  }

  /**
   * toCharArray returns a fresh array, so decodeString's in-place changes never reach the input
   * String. Only a one-char input gets this extra XOR with 91, before decodeString XORs index 0
   * with 83.
   */
  private static char[] decodeChars(String strings) {
    char[] chars = strings.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char) ((chars[0]) ^ 91);
    }
    return chars;
  }

  static {
    // These static blocks run in textual order during class initialization, so strings is fully
    // filled before any instance can read it.
    strings[0] = decodeString(decodeChars(""));
  }

  static {
    strings[1] = decodeString(decodeChars(""));
  }

  static {
    strings[2] = decodeString(decodeChars(""));
  }
}
