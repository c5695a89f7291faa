/*
 * Builds a list of wizard summaries from a <data><wizards> XML response, where each <wizard> gives
 * an id, a title, a step count and up to nine step titles. Start and end listeners on <wizard>
 * create a Wizard and append it to the list once its children are read. Both the list and the
 * wizard being built are static, so every call works on, and returns, the same shared Wizards
 * object.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.Wizard;
import gr.cyravio.pc1.structures.WizardStep;
import gr.cyravio.pc1.structures.Wizards;
import gr.cyravio.statics.nvkErrorHandler;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WizardsParser
{
	/**
	 * Wizard whose child elements are currently being read; it is replaced at each <wizard> start.
	 */
	private static Wizard wizard;
	/**
	 * Shared result list. A later returnWizardData call clears it, which also empties any
	 * reference a caller kept from an earlier call.
	 */
	private static Wizards wizards = new Wizards();

    public static Wizards returnWizardData( InputStream responseStream )
    {
    	// Clearing here is needed because parse only appends; calling parse directly adds to
    	// whatever the previous call left.
    	wizards.clear();
    	parse( responseStream );
    	
    	return wizards;
    }    
	
	public static Wizards parse( InputStream responseStream )
	{
		RootElement root = new RootElement( "data" );
		Element elmWizards = root.getChild( "wizards" );
		Element elmWizard = elmWizards.getChild( "wizard" );
		Element elmWizardId = elmWizard.getChild( "id" );	
		Element elmWizardTitle = elmWizard.getChild( "title" );
		Element elmWizardSteps = elmWizard.getChild( "steps" );
		Element elmWizardStepTitle1 = elmWizard.getChild( "stept1" );
		Element elmWizardStepTitle2 = elmWizard.getChild( "stept2" );
		Element elmWizardStepTitle3 = elmWizard.getChild( "stept3" );
		Element elmWizardStepTitle4 = elmWizard.getChild( "stept4" );
		Element elmWizardStepTitle5 = elmWizard.getChild( "stept5" );
		Element elmWizardStepTitle6 = elmWizard.getChild( "stept6" );
		Element elmWizardStepTitle7 = elmWizard.getChild( "stept7" );
		Element elmWizardStepTitle8 = elmWizard.getChild( "stept8" );
		Element elmWizardStepTitle9 = elmWizard.getChild( "stept9" );
		
		elmWizard.setStartElementListener( new StartElementListener(){
			public void start( Attributes attributes )
			{
				wizard = new Wizard();
			}
		});
	
		elmWizard.setEndElementListener( new EndElementListener(){
			public void end()
			{
				// The wizard is added only at the end tag, so one cut off by a parse error is not
				// in the list.
				wizards.add( wizard );
			}
		});

		elmWizardId.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Id = body;
            }
        });

		elmWizardTitle.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Title = body;
            }
        });

		elmWizardSteps.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.TotalSteps = Integer.parseInt( body );
            	// Unlike WizardParser, this parser always rebuilds the list, using indexes 0 to
            	// TotalSteps. Index 0 gets no title; for example, 3 steps gives ids "0" to "3".
            	wizard.Step.clear();
            	for ( int i = 0 ; i <= wizard.TotalSteps ; i++ )
	        	{
	        		WizardStep ws = new WizardStep();
	        		ws.Id = String.valueOf( i );
	        		wizard.Step.add( ws );
	        	}
            }
        });
		
		// Titles index the step list, so <steps> must come before them in each <wizard>.
		elmWizardStepTitle1.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 1 ).Title = body;
            }
        });	
		
		elmWizardStepTitle2.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 2 ).Title = body;
            }
        });			
		
		elmWizardStepTitle3.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 3 ).Title = body;
            }
        });			
		
		elmWizardStepTitle4.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 4 ).Title = body;
            }
        });		
		
		elmWizardStepTitle5.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 5 ).Title = body;
            }
        });	
		
		elmWizardStepTitle6.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 6 ).Title = body;
            }
        });			
		
		elmWizardStepTitle7.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 7 ).Title = body;
            }
        });			
		
		elmWizardStepTitle8.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 8 ).Title = body;
            }
        });		
		
		elmWizardStepTitle9.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 9 ).Title = body;
            }
        });	
		
	    try
	    {
	        // On success the shared list is returned. On any exception the error handler is called
	        // and null is returned, though the list keeps the wizards completed before the
	        // failure.
	        Xml.parse( responseStream , Xml.Encoding.UTF_8 , root.getContentHandler() );
	        return wizards;
	    } 
	    catch ( SAXException e ) 
	    { 
	        nvkErrorHandler.PostError( e );
	    } 
	    catch ( Exception e ) 
	    { 
	        nvkErrorHandler.PrintError( e );
	    } 
	    
    	return null;
	}
}
