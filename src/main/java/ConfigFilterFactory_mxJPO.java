/*
 * Sets up and removes database filters whose where clause calls the CfgDynFiltering program, by
 * running MQL commands. mxMain parses the same command list as CfgDynFiltering, without run and
 * log. Each handler opens an MQLCommand and either runs CfgDynFiltering with the matching command
 * or adds or deletes the filter named after the session id. init adds the filter first and then
 * creates the session that the filter's run calls look up. release asks CfgDynFiltering to drop
 * the session and then deletes the filter.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfigFilterFactory_mxJPO {
	
	/**
	 * Name of the program that the filter expression and every delegated command run.
	 */
	private final String _PRGM_NAME_CFGDYNFILTERING = "CfgDynFiltering";
	private final Logger _log = Logger.getLogger("CfgDynFiltering");
	
	// constructor.
	public ConfigFilterFactory_mxJPO(Context context, String[] args) {		
	}
	

	//   Return Value
	//	 Returns TRUE if the program executed successfully.  Returns FALSE if an error occurs.
	
    public String mxMain(Context context, String[] args) {
		boolean bOK = true;
		String command = null;		
		try {			
			if(args.length==0) {				
				bOK &= printAll(context);
			}
			else {
				int index=0;
				// Stops at the first command that returns false. Handlers that fail mostly throw
				// instead, and the catch blocks below turn that into FALSE.
				while(index<args.length && bOK) {					
					command = args[index++];					
					if(command.equalsIgnoreCase("init")) { // <sessionId> <compiledForm>
						String sessionId = args[index++];						
						// Same rule as in CfgDynFiltering: an argument left for this command is
						// taken as the compiled form.
						bOK &= init(context, sessionId, index<args.length ? args[index++] : null);
						if(_log.isLoggable(Level.FINER)) {
							print(context, sessionId);
						}
					}
					else if(command.equalsIgnoreCase("release")) { // <sessionId>						
						bOK &= release(context, args[index++]);
					}
					else if(command.equalsIgnoreCase("releaseAll")) { // no <sessionId>						
						bOK &= releaseAll(context);
					}
					else if(command.equalsIgnoreCase("print")) {
						bOK &= print(context, args[index++]);
					}
					else if(command.equalsIgnoreCase("printAll")) {
						bOK &= printAll(context);
					}
					else {
						throw new MatrixException("Unknown command : " + command);
					}
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
			_log.severe("\nWrong number of arguments for command : " + command + " - " + arrayIndexOutOfBoundsException.toString().trim());
			bOK = false;
		}
		catch(Exception exception) {				
			exception.printStackTrace();
			bOK = false;
		}
		return (bOK?"TRUE":"FALSE");
	}
	
		
	private boolean init(Context context, String sessionId, String sCompiledForm) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("init","init SessionId=" + sessionId + " - CompiledForm="+ sCompiledForm);
		}
		MQLCommand cmd = new MQLCommand();
		cmd.open(context);
		// 1 if at least one VPMCfgInstanceConfiguration exists
 		int count = 0;
 		// The query returns at most one object because only existence matters, so count ends as 0
 		// or 1.
 		Query query = new Query();
 		query.setBusinessObjectType("VPMCfgInstanceConfiguration");
 		query.setObjectLimit((short)1);
 		query.setVaultPattern("*");
 		QueryIterator iter =  query.getIterator(context, new StringList(), (short)1);
 		try {
	 		if(iter.hasNext())
	 			count = 1;
 		}
 		finally {
 			// The iterator is closed even when hasNext throws.
 			if(iter!=null)
 				iter.close();
 		}
 		StringBuffer sb=  null;
 		// With no such object and no compiled form, the where clause is the constant TRUE, and
 		// CfgDynFiltering is not called at all while filtering.
 		if(0==count && null==sCompiledForm) {
 			sb = new StringBuffer("TRUE");
 		}
 		else {
 			// Otherwise the clause runs CfgDynFiltering run with the session id and seven
 			// selectables, compares its TRUE or FALSE output with TRUE, and so becomes the
 			// filter's condition. The seven selectables match the fromId, relId, toId,
 			// isConfigEff, isInterfaceEff, isStaticMapped and isFilterRef parameters, in that
 			// order.
 			sb = new StringBuffer("escape execute[");
	 		sb.append(_PRGM_NAME_CFGDYNFILTERING);
	 		sb.append(" run ");
	 		sb.append(sessionId); // 0
	 		// The square brackets are written with a backslash before them in the text sent to
	 		// MQL.
	 		sb.append(" from.id id to.id attribute\\[PLMInstance.V_hasConfigEffectivity\\] interface\\[Effectivity Framework\\] "); // 1, 2, 3, 4, 5
	 		// When no VPMCfgInstanceConfiguration exists, the static-mapping argument is the
	 		// literal false instead of the attribute value.
	 		if(0==count)
	 			sb.append("false"); // 6
	 		else
	 			sb.append("attribute\\[PLMInstance.V_hasConfigStaticMapping\\]"); // 6
	 		sb.append(" to.attribute\\[PLMReference.V_hasConfigContext\\]"); // 7
			sb.append(" ]==TRUE");
	 	}
 		// The filter is named after the session id so release can delete it by the same id. It
 		// applies to relationships from any type. It is added before the session is initialized, and
 		// deleted again when that fails, so a later init with the same session id can add it.
 		if(cmd.executeCommand(context, "add filter $1 appliesto rel from type $2 where $3", new String[] { sessionId, "*", sb.toString()})) {
			boolean bRet = true;
	  		if(null!=sCompiledForm) {
	  			// The compiled form is passed only when one was given, so CfgDynFiltering's init
	  			// receives null for it otherwise.
	  			bRet = cmd.executeCommand(context, "execute program $1 $2 $3 $4;", new String[]{ _PRGM_NAME_CFGDYNFILTERING, "init", sessionId, sCompiledForm });
	  		}
	  		else {
	  			bRet = cmd.executeCommand(context, "execute program $1 $2 $3;", new String[]{ _PRGM_NAME_CFGDYNFILTERING, "init", sessionId });
	  		}
	  		if(!bRet) {
	  			// The exception takes its message from cmd.getError() before the delete filter
	  			// command runs on the same cmd.
	  			MatrixException matrixException = new MatrixException("Execute program " + _PRGM_NAME_CFGDYNFILTERING + " init fail: " + cmd.getError().trim());
	  			cmd.executeCommand(context, "delete filter $1;", new String[] { sessionId });
	  			throw matrixException;
	  		}
	  	}
	  	else {
	  		// No session is created when the filter cannot be added.
	  		throw new MatrixException("Unable to add filter " + sessionId + ": " + cmd.getError().trim());
	  	}
		return true;
	}

	// <sessionId>
	private boolean release(Context context, String sessionId) throws Exception {
		boolean bReleased = true;
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("release SessionId=" + sessionId);
		}
		MatrixException matrixException = null;
		MQLCommand cmd = new MQLCommand();
  		cmd.open(context);
  		// Both steps run even if the first one fails. Failure is detected from the getError text,
  		// not from the boolean that executeCommand returns.
  		cmd.executeCommand(context, "execute program $1 $2 $3;", new String[] { _PRGM_NAME_CFGDYNFILTERING, "release", sessionId });
  		if(0!=cmd.getError().length()) {
			matrixException = new MatrixException(cmd.getError().trim());
		}
  		// A new MQLCommand is used for the delete, so its getError covers only that command.
  		cmd = new MQLCommand();
  		cmd.open(context);
  		cmd.executeCommand(context, "delete filter $1;", new String[] { sessionId });
    	if(0!=cmd.getError().length()) {
			// If both steps fail, this error replaces the first one, so only the delete error is
			// thrown.
			matrixException = new MatrixException(cmd.getError().trim());
		}
    	if(null!=matrixException) {    		
    		matrixException.printStackTrace();
    		bReleased = false;
    		throw matrixException;
    	}
		return bReleased;
	}

	// no <sessionId>
	private boolean releaseAll(Context context) throws Exception {	
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("releaseAll");
		}
		boolean bReleased = true;
		MQLCommand cmd = new MQLCommand();
  		cmd.open(context);
  		// Only the in-memory sessions are released. No filter is deleted.
  		bReleased = cmd.executeCommand(context, "execute program $1 $2;", new String[] { _PRGM_NAME_CFGDYNFILTERING, "releaseAll" });
		// Returns executeCommand's boolean directly; no error text is read here.
		return bReleased;
	}

	// <sessionId>
	private boolean print(Context context, String sessionId) throws Exception
	{
		boolean bPrinted = true;
		MQLCommand cmd = new MQLCommand();
  		cmd.open(context);
  		bPrinted = cmd.executeCommand(context, "execute program $1 $2 $3;", new String[] { _PRGM_NAME_CFGDYNFILTERING, "print", sessionId });
		// Only whether the command ran is returned.
		return bPrinted;
	}

	// no <sessionId>
	private boolean printAll(Context context) throws Exception
	{
		boolean bPrinted = true;
		MQLCommand cmd = new MQLCommand();
  		cmd.open(context);
  		// Same as print, but for every session in CfgDynFiltering's map.
  		bPrinted = cmd.executeCommand(context, "execute program $1 $2;", new String[] { _PRGM_NAME_CFGDYNFILTERING, "printAll" });
		return bPrinted;
	}
}
