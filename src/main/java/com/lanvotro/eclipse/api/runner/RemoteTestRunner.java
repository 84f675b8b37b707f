package com.lanvotro.eclipse.api.runner;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Shell;

/**
 * The interface for a class that can initiate a run process, prepare the command
 * line to launch the remote test runner, and get the classpath for the remote test
 * runner.
 * 
 */
public interface RemoteTestRunner {

   /**
    * Runs JUnit tests.
    * @param parentShell the shell in which this process was launched.
    * @param tests the name or names of the tests to run.
    * @param location the name of the location that holds the classes on which tests will be executed
    * @param migrate true to indicate the tests should be migrated.
    */
   void runTests(Shell parentShell, String tests[], String location, boolean migrate);


   /**
    * Returns the command line that is used to launch the java process that executes test runs.
    *
    * @return the command line.
    */
   String getRemoteRunnerCommandLine();

   /**
    * Get the classpath entries that should be used to run the test runner VM.
    *  
    * @param config the launch config for a particular project.
    * 
    * @return the VM classpath entries.
    * 
    * @throws Exception if the classpath cannot be determined.
    */
   String[] getRunnerVMClasspath(ILaunchConfiguration config) throws Exception;

}
