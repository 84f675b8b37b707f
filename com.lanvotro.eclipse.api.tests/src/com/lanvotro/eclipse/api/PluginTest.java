/*
 * Tests that run inside a live workbench and check what APIPlugin and this plugin's quick fix
 * processor do. The quick fix test finds the processor through the extension registry, builds a
 * Java project with one source file whose import can't resolve, and asserts that the processor
 * claims the problem id but returns no proposals. The other tests check classpath removal, runner
 * lookup and the active shell. createJavaProject is the shared setup, and the tests never delete
 * the projects it makes under fixed names.
 */
package com.lanvotro.eclipse.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvotro.eclipse.core.RunnerException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.internal.ui.text.correction.AssistContext;
import org.eclipse.jdt.internal.ui.text.correction.ProblemLocation;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IProblemLocation;
import org.eclipse.jdt.ui.text.java.IQuickFixProcessor;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

/**
 * The jobs of the plugin, run in the workbench.
 */
public class PluginTest {
  /**
   * J1: the quick fix processor, as JDT creates it from this plugin's
   * extension, offers nothing while the library variable is not defined.
   */
  @Test
  public void quickFixProcessorIgnoresImportsWithoutLibraryVariable()
      throws Exception {
    // Starts as null so that the assertNotNull below fails when this plugin contributes no
    // processor.
    IQuickFixProcessor processor = null;
    String pluginId = FrameworkUtil.getBundle(APIPlugin.class).getSymbolicName();
    IConfigurationElement[] elements = Platform.getExtensionRegistry()
        .getConfigurationElementsFor("org.eclipse.jdt.ui.quickFixProcessors");
    for (int i = 0; i < elements.length; i++) {
      // Matches each contributor's name against this bundle's symbolic name; the loop doesn't
      // break, so if several elements match, the last one is kept.
      if (pluginId.equals(elements[i].getContributor().getName())) {
        // Instantiates the class named in the element's class attribute, the same way JDT creates
        // the processor.
        processor = (IQuickFixProcessor) elements[i]
            .createExecutableExtension("class");
      }
    }
    assertNotNull(processor);

    // The classpath holds only the source entry, so the import below has nothing it could resolve
    // against.
    IJavaProject project = createJavaProject("quickfix", new IClasspathEntry[] {
        JavaCore.newSourceEntry(new Path("/quickfix/src")) });
    // The folder must exist before the package fragment under it can create the compilation unit.
    project.getProject().getFolder("src").create(true, true, null);
    // The import of missing.Thing can't resolve, which produces the ImportNotFound problem that
    // the processor is asked about.
    String source = "import missing.Thing;\npublic class A {}\n";
    ICompilationUnit unit = project.getPackageFragmentRoot(
        project.getProject().getFolder("src")).getPackageFragment("")
        .createCompilationUnit("A.java", source, true, null);
    // hasCorrections is decided here by problem id alone: ImportNotFound is claimed and
    // UndefinedType is not.
    assertTrue(processor.hasCorrections(unit, IProblem.ImportNotFound));
    assertFalse(processor.hasCorrections(unit, IProblem.UndefinedType));

    // Here "import " is 7 characters long, so offset is 7 and the marked range spans the 13
    // characters of missing.Thing.
    int offset = source.indexOf("missing.Thing");
    // Builds the problem by hand with "missing" as its one argument and the error flag set, so no
    // build has to run.
    IProblemLocation location = new ProblemLocation(offset,
        "missing.Thing".length(), IProblem.ImportNotFound,
        new String[] { "missing" }, true,
        IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER);
    // Passes a zero-length selection at the problem offset, as an editor would for a caret placed
    // on the import.
    IJavaCompletionProposal[] proposals = processor.getCorrections(
        new AssistContext(unit, offset, 0), new IProblemLocation[] { location });
    // Even though hasCorrections said yes, the array comes back empty rather than null.
    assertEquals(0, proposals.length);
  }

  /**
   * J5: removing a variable entry keeps the other entries in their order.
   */
  @Test
  public void removeFromClasspathRemovesOnlyThatVariable() throws Exception {
    // The source entry points at the project root itself, so no folder has to be created.
    IClasspathEntry source = JavaCore.newSourceEntry(new Path("/remove"));
    // Held in a variable so that the assertion compares against the same entry instance that was
    // put in.
    IClasspathEntry b = JavaCore.newVariableEntry(new Path("B"), null, null);
    IJavaProject project = createJavaProject("remove", new IClasspathEntry[] {
        source, JavaCore.newVariableEntry(new Path("A"), null, null), b });

    APIPlugin.removeFromClasspath(project, "A");

    // assertArrayEquals compares by equals and position, so this also checks that source stays
    // ahead of B.
    assertArrayEquals(new IClasspathEntry[] { source, b },
        project.getRawClasspath());
  }

  /**
   * J6: with no runner contributed there is none to choose.
   */
  @Test
  public void getRunnerThrowsWhenNoRunnerIsContributed() {
    // Passes only while no runner extension is installed in the test workbench.
    assertThrows(RunnerException.class, () -> APIPlugin.getRunner());
  }

  /**
   * J10: the shell is the one of the active workbench window.
   */
  @Test
  public void activeWorkbenchShellIsTheActiveWindowsShell() {
    // Fails when no workbench window is active, which the identity check below depends on.
    assertNotNull(APIPlugin.getActiveWorkbenchShell());
    assertSame(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
        APIPlugin.getActiveWorkbenchShell());
  }

  private static IJavaProject createJavaProject(String name,
      IClasspathEntry[] entries) throws CoreException {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    // The project has to be open before its description can be read and changed.
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    // Sets the Java nature as the only nature, replacing any existing ones.
    description.setNatureIds(new String[] { JavaCore.NATURE_ID });
    project.setDescription(description, null);
    IJavaProject javaProject = JavaCore.create(project);
    // Output goes to the project's bin folder, for example /remove/bin.
    javaProject.setRawClasspath(entries, project.getFullPath().append("bin"),
        null);
    return javaProject;
  }
}
