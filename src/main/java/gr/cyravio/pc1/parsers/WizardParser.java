/*
 * Fills a Wizard object from an XML response whose root is <data>, using Android SAX element
 * listeners. The <wizard> block sets id, title, step count and up to ten step titles. Sibling
 * elements <step>, <steptitle>, <selection> and <items> then update the step whose number <step>
 * gave. The listeners share the wizard and wizardItem fields, so the document must give the step
 * count before any step title, and the step number before the step-scoped elements.
 * returnWizardData seeds the wizard field and then runs parse.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.Wizard;
import gr.cyravio.pc1.structures.WizardListItem;
import gr.cyravio.pc1.structures.WizardStep;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WizardParser
{
	/**
	 * Wizard being filled. The <wizard> start listener replaces it with a new object, so a wizard
	 * passed to returnWizardData survives only when the response has no <wizard> element.
	 */
	private Wizard wizard;
	/**
	 * List item under construction between the start and end of an <i> element. The k and v
	 * listeners write into it, and the end listener appends it to the current step.
	 */
	private WizardListItem wizardItem;

    /**
     * Returns the field rather than parse's result, so after a failed parse it yields whatever was
     * built before the error instead of null.
     */
    public Wizard returnWizardData( Wizard passedWizard, InputStream responseStream )
    {
    	this.wizard = passedWizard;
    	this.parse( responseStream );
    	
    	return this.wizard;
    }    
	
	public Wizard parse( InputStream responseStream )
	{
		// Elements are matched by path: step, steptitle, selection and items sit directly under
		// <data>, beside <wizard> and not inside it.
		RootElement root = new RootElement( "data" );
		Element elmWizard = root.getChild( "wizard" );
		Element elmWizardId = elmWizard.getChild( "id" );	
		Element elmWizardTitle = elmWizard.getChild( "title" );
		Element elmWizardTotalSteps = elmWizard.getChild( "steps" );
		Element elmWizardStep1Title = elmWizard.getChild( "stept1" );
		Element elmWizardStep2Title = elmWizard.getChild( "stept2" );
		Element elmWizardStep3Title = elmWizard.getChild( "stept3" );
		Element elmWizardStep4Title = elmWizard.getChild( "stept4" );
		Element elmWizardStep5Title = elmWizard.getChild( "stept5" );
		Element elmWizardStep6Title = elmWizard.getChild( "stept6" );
		Element elmWizardStep7Title = elmWizard.getChild( "stept7" );
		Element elmWizardStep8Title = elmWizard.getChild( "stept8" );
		Element elmWizardStep9Title = elmWizard.getChild( "stept9" );
		Element elmWizardStep10Title = elmWizard.getChild( "stept10" );
		Element elmWizardStepId = root.getChild( "step" );
		Element elmWizardStepTitle = root.getChild( "steptitle" );
		Element elmWizardSelection = root.getChild( "selection" );
		Element elmWizardItems = root.getChild( "items" );
		Element elmWizardItem = elmWizardItems.getChild( "i" );
		Element elmWizardItemKey = elmWizardItem.getChild( "k" );
		Element elmWizardItemValue = elmWizardItem.getChild( "v" );
		
		elmWizard.setStartElementListener( new StartElementListener(){
			public void start( Attributes attributes )
			{
				wizard = new Wizard();
			}
		});
	
		elmWizardItems.setStartElementListener( new StartElementListener(){
			public void start( Attributes attributes )
			{
				// Each <items> block starts a new list, so items already held for this step are
				// replaced rather than merged.
				wizard.Step.get( wizard.CurrentStep ).ListItems = new ArrayList<WizardListItem>();
			}
		});
		
		elmWizardItem.setStartElementListener( new StartElementListener(){
			public void start( Attributes attributes )
			{
				wizardItem = new WizardListItem();
			}
		});
		
		elmWizardItem.setEndElementListener( new EndElementListener(){
			public void end()
			{
				// Appending at the </i> end tag means the k and v values have already been written
				// into the item.
				wizard.Step.get( wizard.CurrentStep ).ListItems.add( wizardItem );
			}
		});
		
		elmWizardStepId.setEndTextElementListener( new EndTextElementListener(){
			public void end( String body )
			{
				// Sets the step index that every later step-scoped listener uses. A non-numeric
				// body throws NumberFormatException, which is caught below, and parse returns
				// null.
				wizard.CurrentStep = Integer.parseInt( body ); 
			}
		});
		
		elmWizardStepTitle.setEndTextElementListener( new EndTextElementListener(){
			public void end( String body )
			{
				wizard.Step.get( wizard.CurrentStep ).Title = body; 
			}
		});
		
		elmWizardSelection.setEndTextElementListener( new EndTextElementListener(){
			public void end( String body )
			{
				// The raw body is stored as received, before decoding.
				wizard.Step.get( wizard.CurrentStep ).Selection = body;
				// The decoded selection holds the values of the previous steps, separated by '|'
				String bodyDecoded = nvkStrings.DecodeUrl( body , "iso-8859-7" );
				if ( bodyDecoded.length() > 0 )
				{
					String[] stepValues = bodyDecoded.split( "\\|" );
					// Values are applied only when their count matches the current position. At
					// step 3, "a|b" gives two values and 3 == 2 + 1, so step 1 gets "a" and step 2
					// gets "b"; a mismatched count leaves every Value untouched.
					if ( wizard.CurrentStep == stepValues.length + 1 )
					{					
						for ( int i = 0 ; i < stepValues.length ; i++ )
						{
							wizard.Step.get( i + 1 ).Value = stepValues[i];
						}
						
						// Steps after the current one are reset. For example, with 5 total steps
						// at step 3, steps 4 and 5 lose their selection and are marked not opened.
						for ( int j = wizard.CurrentStep + 1 ; j <= wizard.TotalSteps ; j++ )
						{
							wizard.Step.get( j ).Selection = "";
							wizard.Step.get( j ).Opened = false;							
						}
					}
				} 
			}
		});

		elmWizardItemKey.setEndTextElementListener( new EndTextElementListener(){
			public void end( String body )
			{
				wizardItem.Key = body;
			}
		});
		
		elmWizardItemValue.setEndTextElementListener( new EndTextElementListener(){
			public void end( String body )
			{
				wizardItem.Value = body;
				// The value packs title, description and price separated by '|', and missing parts
				// keep the new item's defaults. split drops trailing empty strings, so "A||9"
				// gives an empty description and price "9", but "A||" sets only the title "A".
				String[] valueArray = body.split( "\\|" );
				if ( valueArray.length >= 1 )
					wizardItem.Title = valueArray[ 0 ];
				if ( valueArray.length >= 2 )
					wizardItem.Description = valueArray[ 1 ];
				if ( valueArray.length >= 3 )
					wizardItem.Price = valueArray[ 2 ];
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

		elmWizardTotalSteps.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.TotalSteps = Integer.valueOf( body );
            	// The list is rebuilt only when its size differs from TotalSteps + 1, so a wizard
            	// already shaped for this count keeps its steps and their values. Index 0 is an
            	// empty placeholder so that step n lives at index n; for example, 4 steps gives
            	// indexes 0 to 4.
            	if ( wizard.Step.size() != wizard.TotalSteps + 1 )
            	{
            		wizard.Step.clear();
            		WizardStep emptyStep = new WizardStep();
            		wizard.Step.add( emptyStep );
			        
            		for ( int i = 1 ; i <= wizard.TotalSteps ; i++ )
	        		{
	        			WizardStep ws = new WizardStep();
	        			ws.Id = String.valueOf( i );
	        			wizard.Step.add( ws );
	        		}
            	}
            }
        });
		
		// Step titles index the list directly, so each must come after <steps> and stay within the
		// step count.
		elmWizardStep1Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 1 ).Title = body;
            }
        });	
		
		elmWizardStep2Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 2 ).Title = body;
            }
        });			
		
		elmWizardStep3Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 3 ).Title = body;
            }
        });			
		
		elmWizardStep4Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 4 ).Title = body;
            }
        });		
		
		elmWizardStep5Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 5 ).Title = body;
            }
        });	
		
		elmWizardStep6Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 6 ).Title = body;
            }
        });			
		
		elmWizardStep7Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 7 ).Title = body;
            }
        });			
		
		elmWizardStep8Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 8 ).Title = body;
            }
        });		
		
		elmWizardStep9Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 9 ).Title = body;
            }
        });	
		
		elmWizardStep10Title.setEndTextElementListener( new EndTextElementListener() {
            public void end( String body ) {
            	wizard.Step.get( 10 ).Title = body;
            }
        });			
		
		try
		{
			// Listeners run synchronously during this call, so wizard is complete once it returns.
			android.util.Xml.parse( responseStream , Xml.Encoding.UTF_8 , root.getContentHandler() );
			return this.wizard;
		}
		catch ( SAXException e ) 
		{ 
			// SAX errors go to PostError, and any other exception, including number format
			// failures inside listeners, goes to PrintError. Either way, parse returns null.
			nvkErrorHandler.PostError( e );
		} 
		catch ( Exception e ) 
		{ 
			nvkErrorHandler.PrintError( e );
		} 
		
		return null;	
	}
}
