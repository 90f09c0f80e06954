/*
 * Tailors a bill form to the common assist table of one organization and book type, whose ids come
 * from the form's custom show parameters. getEntityType, beforeBindData and registerListener each
 * parse those ids and load the table again. The table is used to rebuild the entity type, to
 * adjust the fields before data binds (they are then all made optional), and to attach an F7
 * filter to each numbered assist control.
 */
package kd.fi.gl.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.CommonAssistUtil;

public class AutoTransExpComAssistEdit extends AbstractComAssistBillPlugin {

	private final static String ORG_PARAM = "org";
	private final static String BOOK_TYPE_PARAM = "bookType";

	@Override
	public void getEntityType( GetEntityTypeEventArgs e ) {

		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		// Both parameters must be present and numeric: a missing one fails at toString with a
		// NullPointerException, and a non-numeric one fails with a NumberFormatException.
		Long orgId = Long.parseLong( billShowParameter.getCustomParam( ORG_PARAM ).toString() );
		Long bookTypeId = Long.parseLong( billShowParameter.getCustomParam( BOOK_TYPE_PARAM ).toString() );

		e.setNewEntityType(
				(MainEntityType) ComAssistTableService.modifyEntityType( ComAssistTable.load( orgId, bookTypeId ),
						e.getOriginalEntityType() ) );

		this.getModel().updateCache();
	}

	@Override
	public void afterBindData( EventObject e ) {
	}

	@Override
	public void beforeBindData( EventObject e ) {
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		Long orgId = Long.parseLong( billShowParameter.getCustomParam( ORG_PARAM ).toString() );
		Long bookTypeId = Long.parseLong( billShowParameter.getCustomParam( BOOK_TYPE_PARAM ).toString() );

		ComAssistTableService.modifyCommonAssistFields( ComAssistTable.load( orgId, bookTypeId ), this.getView() );
		// Runs after the table-driven field changes, so every field whose key starts with
		// "comassist" ends up optional.
		this.setComAssistMustInput();
	}

	@Override
	public void propertyChanged( PropertyChangedArgs e ) {

	}

	@Override
	public void registerListener( EventObject e ) {

		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		Long orgId = Long.parseLong( billShowParameter.getCustomParam( ORG_PARAM ).toString() );
		Long bookTypeId = Long.parseLong( billShowParameter.getCustomParam( BOOK_TYPE_PARAM ).toString() );

		List<CommonAssist> commonAssistList = ComAssistTable.load( orgId, bookTypeId ).getCommonAssists();

		// attach an F7 filter to each common assist control until no further control exists
		int index = 0;
		BasedataEdit comAssistControl;
		// The pre-increment starts the lookup at number 1, and the loop stops at the first number
		// with no control, so a gap ends it even if higher numbers exist.
		while ((comAssistControl = (BasedataEdit) getControl( CommonAssistUtil.getComassistField( ++index ) ))
				!= null) {
			// Copied because the lambda needs an effectively final value; control n later reads
			// list entry n-1, so the first control uses entry 0.
			int finalIndex = index;
			comAssistControl.addBeforeF7SelectListener( listener -> {
				CommonAssist commonAssist = commonAssistList.get( finalIndex - 1 );
				// The filters are built from the assist and a one-element list holding the org id,
				// and are added to any already on the listener.
				listener.getCustomQFilters().addAll( ComAssistService.generateQFilterWithDataPerm( commonAssist,
						Collections.singletonList( orgId ) ) );

			} );
		}

	}

	void setComAssistMustInput() {
		List<String> allComAssistKeys = getModel().getDataEntityType().getAllFields().keySet().stream()
				.filter( field -> field.startsWith( "comassist" ) ).collect( Collectors.toList() );
		for (String comAssistKey : allComAssistKeys) {
			BasedataEdit comAssist = (BasedataEdit) getControl( comAssistKey );
			// The cast assumes every matching key belongs to a BasedataEdit control.
			comAssist.setMustInput( Boolean.FALSE );
		}
	}
}
