// Stand-in for the server's configuration session class: a small working replacement. Its filter
// selects the comma-separated words of the compiled form, and a relationship is visible when one
// of the values of its effectivity attribute is selected.
package com.dassault_systemes.vplm.config.cfgdyn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class CfgDynConfigSession {

	private static final Logger _log = Logger.getLogger("CfgDynFiltering");

	private final String _sessionId;
	// null: no filter
	private String _compiledForm = null;
	private final List<String> _buffer = new ArrayList<String>();

	public CfgDynConfigSession(Context context, String sessionId) {
		_sessionId = sessionId;
	}

	public synchronized void init(String compiledForm) {
		_compiledForm = compiledForm;
		_buffer.clear();
	}

	public boolean applyFilter(Context context, String fromId, String relId, String toId, String isStaticMapped, String isFilterRef) throws MatrixException {
		return isVisible(context, relId, "ConfigEffectivity");
	}

	public boolean applyFilterER(Context context, String fromId, String relId, String toId) throws MatrixException {
		return isVisible(context, relId, "InterfaceEffectivity");
	}

	// Visible when there is no filter, the effectivity is empty, or the filter selects one of its values.
	private boolean isVisible(Context context, String relId, String attribute) throws MatrixException {
		MQLCommand cmd = new MQLCommand();
		cmd.open(context);
		if(!cmd.executeCommand(context, "print connection $1 select $2 dump", relId, "attribute[" + attribute + "]")) {
			throw new MatrixException(cmd.getError());
		}
		String effectivity = cmd.getResult().trim();
		String compiledForm = _compiledForm;
		if(null==compiledForm || effectivity.isEmpty()) {
			return true;
		}
		List<String> selected = Arrays.asList(compiledForm.trim().split("\\s*,\\s*"));
		for(String value : effectivity.split(",")) {
			if(selected.contains(value.trim())) {
				return true;
			}
		}
		return false;
	}

	public synchronized void buffer(Context context, String fromId, String relId, String toId, String isStaticMapped, String isFilterRef) {
		_buffer.add(fromId + " " + relId + " " + toId + " StaticMapped=" + isStaticMapped + " FilterRef=" + isFilterRef);
	}

	public synchronized void releaseAllCfgFilters(Context context) {
		_compiledForm = null;
		_buffer.clear();
	}

	public synchronized void print(Context context) {
		_log.info("Session " + _sessionId + " - CompiledForm=" + _compiledForm + " - Buffered=" + _buffer);
	}
}
