package usi.instrumentation;

/**
 * 
 * This class is exception thrown when an invalid input parameter is provided through the agent library arguments.
 *
 */
public class InvalidInputArgument extends Exception{

    //serial version
    private static final long serialVersionUID = 1310458393954821125L;
    
    //Error output message
    private final String message;

    //Construct the error message based upon invalid input parameter
    public InvalidInputArgument(String message){
        // getMessage() is not overridden, so it stays null. The prefixed text is reachable only
        // through toString, which premain prints.
        this.message = new StringBuilder().
                append("Invalid agrument ").
                append(message).
                append("\nInvoke the agent with /help option to see the usage!").toString();

    }

    @Override
    public String toString(){
        return this.message;
    }
}
