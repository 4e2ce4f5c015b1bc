/*
 * Shows the timetable of a single station, grouped by hour. It reads the direction, station id and
 * station name from the intent sent by the station list, then a background task calls a second
 * SOAP method with the station, direction and app status and pull-parses each Table1 row of the
 * raw reply. Each row is collected into listHorarioDetalle and its HORA into listHora without
 * touching the view. Only after all rows arrive does onPostExecute set the header, call
 * prepareListData to group HORARIO values under each distinct HORA, and then call Visualizar to
 * bind the groups to the expandable list.
 */
package com.talnoro.metrodelima.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ixnolio.android.browser.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MetroHorariosDetalle extends Activity{

	ExpandableListView				expListView;
	ExpandableListAdapter 			listAdapter;
	/**
	 * listDataHeader holds the distinct HORA values in sorted order, and listDataChild maps each
	 * of them to its HORARIO values. prepareListData builds both, and both are handed to the
	 * adapter in Visualizar.
	 */
	ArrayList<String>				listDataHeader = new ArrayList<String>();
	HashMap<String, List<String>>	listDataChild = new HashMap<String, List<String>>();
	/**
	 * listHorarioDetalle keeps every received row. listHora keeps each row's HORA in arrival
	 * order, duplicates included. setListData appends to both together.
	 */
	ArrayList<ClsHorarioDetalle>	listHorarioDetalle = new ArrayList<ClsHorarioDetalle>(); 
	ArrayList<String>				listHora = new ArrayList<String>();  
	
	private String TAG 			   = "HorarioDetallado";

	// Variables private
	private static final String sURL = "http://timetable.example/webservice/WebService.asmx";
	private static final String NAMESPACE = "http://timetable.example/webservice/";
	private static final String METHOD_NAME = "MetroDeLimaEstacionesHorarios";
	private static final String SOAP_ACTION = "http://timetable.example/webservice/MetroDeLimaEstacionesHorarios";
	
	/**
	 * These values come from the launching intent. An id_direccion of "0" selects the origen label
	 * in the header.
	 */
	private String id_direccion;
	private String id_estacion;
	private String nomb_estacion;

	TextView tvEstacion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horarios_item_detail);
        
    	expListView	 = (ExpandableListView) findViewById(R.id.lvExp);
    	tvEstacion	= (TextView)findViewById(R.id.tv_txtEstacion);
    	
		// The keys idireccion, idestacion and nombestacion must match those put by the station
		// list's click handler; if the intent has no extras, getExtras returns null and these
		// lines throw.
		Bundle extras = getIntent().getExtras();
		id_direccion = extras.getString("idireccion");
		id_estacion = extras.getString("idestacion");
		nomb_estacion = extras.getString("nombestacion");
    	
	    // The list is not built here: it is filled in onPostExecute once every row has been
	    // parsed.
	    AsyncCallWS task = new AsyncCallWS() ;
	    task.execute() ;
    } 
    
    /**
     * Must run after prepareListData, because the adapter is built from the header list and child
     * map as they stand at this call.
     */
    public void Visualizar()
    {
        // setting list adapter
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        
        // Listview Group click listener
        expListView.setOnGroupClickListener(new OnGroupClickListener() {
 
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Returning false lets the list do its default expand or collapse when a group
                // header is tapped.
                return false;
            }
        });
 
        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(new OnGroupExpandListener() {
 
            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });
 
        // Listview Group collapsed listener
        expListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
 
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });
 
        // Listview on child click listener
        expListView.setOnChildClickListener(new OnChildClickListener() {
 
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // The child text is found by first looking up the header at groupPosition and then
                // the child index in that header's list, the same structures the adapter displays.
                Toast.makeText(
                        getApplicationContext(),
                        listDataChild.get(listDataHeader.get(groupPosition))
                                .get(childPosition), Toast.LENGTH_SHORT)
                        .show();
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
    }    
 
    

	private void prepareListData() 
	{
		// The TreeSet removes duplicates and sorts as strings. For example, listHora
		// "10","09","10" gives the headers "09","10". String order also puts "10" before "9".
		Set<String> uniques = new TreeSet<String>(listHora);
		
		// Only the header list is cleared. Map entries are replaced by put for each header.
		listDataHeader.clear();
		listDataHeader.addAll(uniques);
		int tamano1 =  listDataHeader.size();
		
		
		for (int i = 0; i < tamano1; i++)
		{
			List<String> list = new ArrayList<String>();  
			 
			// Each header scans every row, so H headers and N rows take H×N comparisons. Children
			// keep arrival order, so "10" from the example gets both of its HORARIO values in the
			// order they were received.
			for (ClsHorarioDetalle item : this.listHorarioDetalle)
			{
				if (this.listDataHeader.get(i).equals(item.getHora()))
				{
				    list.add(item.getHorario());
				}
			}		
		    this.listDataChild.put(this.listDataHeader.get(i), list); // Header, Child data			
		}		
	}
	
   
	private void setListData(int idEstacion, String Hora, String Horario)
	{
		// Runs once per received row and adds exactly one entry to each list, keeping the two
		// lists in step.
		ClsHorarioDetalle estacion = new ClsHorarioDetalle();
	      	
		estacion.setIdEstacion(idEstacion); 
	    estacion.setHora(Hora);
	    estacion.setHorario(Horario);

	    listHorarioDetalle.add(estacion);
	    listHora.add(Hora);
	}
	
	
    // PROCESS XML DATA
    // -------------------------------- 
    private class AsyncCallWS extends AsyncTask<Object, String, Integer>
    {        
    	@Override
        protected void onPreExecute()
        {
        	// The header shows processing until onPostExecute sets the travel and station text.
        	tvEstacion.setText(getResources().getString(R.string.processing));
        }
    	
    	// DOWNLOAD DATA AND PROCESS RESPONSE
	    // ----------------------------------
	    @Override
	    protected Integer doInBackground(Object... params)
	    {
	    	Log.i(TAG, "doInBackground");
	    	// Runs on the worker thread. A null parser from a failed download becomes 0 rows.
	    	return tryParsingXmlData(tryDownloadingXmlData());
	    }
        
        protected XmlPullParser tryDownloadingXmlData()
        {
        	// The request carries three string properties, "Estacion", "Direccion" and "App",
        	// whose names must match the service's parameter names.
        	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        	PropertyInfo param = new PropertyInfo();
        	param.setName("Estacion");
        	param.setValue(id_estacion);
        	param.setType(String.class);
        	request.addProperty(param);

        	PropertyInfo param0 = new PropertyInfo();
        	param0.setName("Direccion");
        	param0.setValue(id_direccion);
        	param0.setType(String.class);  
        	request.addProperty(param0);

        	PropertyInfo paramApp = new PropertyInfo();
        	paramApp.setName("App");
        	paramApp.setValue(getResources().getString(R.string.app_estatus));
        	paramApp.setType(String.class);
        	request.addProperty(paramApp);

        	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        	soapEnvelope.dotNet = true;
        	soapEnvelope.setOutputSoapObject(request);
        	soapEnvelope.implicitTypes = false;
        	HttpTransportSE androidHttpTransport = new HttpTransportSE(sURL);
        	try
        	{
        		// With debug on, the transport keeps the raw reply in responseDump, which is the
        		// text parsed below.
        		androidHttpTransport.debug=true;
        		androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
        		String res = androidHttpTransport.responseDump.toString();

        		try {
        			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        			factory.setNamespaceAware(true);
        			XmlPullParser parser = factory.newPullParser();
        			parser.setInput(new StringReader(res));
        			return parser;
        		} catch (XmlPullParserException e)
        		{
        			Log.e(TAG, "XmlPullParserException: " + e);
        		}
        	}
        	catch (Exception e)
        	{
        		// Any exception from the call is printed and falls through to return null.
        		e.printStackTrace();
        	}

        	return null;
        }

              
        // DATA PROCESSING
        // ----------------------    
        private int tryParsingXmlData(XmlPullParser parser)
        {
            // A result of 0 covers both a null parser and a parse exception, and onPostExecute
            // then shows the network_off message.
            if (parser != null)
            {
                try
                {
                    return processReceivedData(parser);
                }
                catch (XmlPullParserException e)
                {
                	Log.e(TAG, "Pull Parser failure:" + e);
                }
                catch (IOException e)
                {
                	Log.e(TAG, "IO Exception parsing XML:" + e);
                }
            }
			return 0;
        }

        
        /**
         * Tags are matched case-insensitively for the flags, and the Table1 end tag closes a row.
         */
        private final static String  PS_TABLE                     = "Table1";
        private final static String  PS_IDESTACION                = "IDESTACION";
        private final static String  PS_HORA                  	  = "HORA";
        private final static String  PS_HORARIO                   = "HORARIO";
        
        /**
         * Follows the same flag pattern as the station list, with three fields. The s_ values
         * carry over to the next row whenever that row lacks a field.
         */
        private int processReceivedData(XmlPullParser parser) throws XmlPullParserException, IOException
        {
        	int rowCount = 0;        	
            Boolean b_table    					= false;

            Boolean b_idestacion    			= false;
            Boolean b_hora  				= false;
            Boolean b_horario   				= false;
                        
           	String s_idestacion      = "";
           	String s_hora    		 = "";
           	String s_horario   	 = "";
        	        		  
          		              
            // The value -1 matches no case, so the first pass only advances to the parser's first
            // event.
            int eventType = -1;

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String name = parser.getName();

                switch (eventType)
                {
                    case XmlPullParser.START_TAG://--------------------------------------------------
                    	if (parser.getName().equalsIgnoreCase (PS_TABLE))
                    	{
                       		b_table = true;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_IDESTACION))
                    	{
                       		b_idestacion = true;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_HORA))
                    	{
                       		b_hora = true;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_HORARIO))
                    	{
                       		b_horario = true;
                     	}
                    	
                    	break;
                    case XmlPullParser.TEXT://-------------------------------------------------------
                    	if (b_idestacion)
                    	{
                    		s_idestacion = parser.getText();
                    	}
                    	if (b_hora)
                    	{
                    		s_hora = parser.getText();
                    	}
                    	if (b_horario)
                    	{
                    		s_horario = parser.getText();
                    	}
                    	break;
                    case XmlPullParser.END_TAG://----------------------------------------------------
                    	// An exact-case Table1 end tag publishes the three collected values and
                    	// counts the row.
                    	if (name.equals(PS_TABLE))
                    	{
                           ++rowCount;
                           publishProgress(s_idestacion, s_hora, s_horario);
                        }
                    	if (parser.getName().equalsIgnoreCase (PS_TABLE))
                    	{
                       		b_table = false;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_IDESTACION))
                    	{
                       		b_idestacion = false;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_HORA))
                    	{
                       		b_hora = false;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_HORARIO))
                    	{
                       		b_horario = false;
                     	}
                        break;
                   }
                eventType = parser.next();
            } // end while
            
            if (rowCount == 0)
            {
            	// An empty publish makes onProgressUpdate log that nothing was downloaded.
            	publishProgress();
            }
            Log.i(TAG, "finishing...");
            
            return rowCount;
        }

        
        @Override
        protected void onProgressUpdate(final String... values)
        {
        	Log.i(TAG, "onProgressUpdate");
        	
        	if (values.length == 0)
        	{ 
            	Log.i(TAG, "No data downloaded");
        	}
        	
        	// Three values mean one row. IDESTACION must be integer text, or parseInt throws on
        	// the UI thread.
        	if (values.length == 3)
        	{ 
            	int        idestacion    = Integer.parseInt(values[0]);
            	String     hora     	 = values[1];
            	String     horario  	 = values[2];

            	// The row is only stored here; unlike the station list, nothing is redrawn per
            	// row.
            	setListData(idestacion, hora, horario);
         	}
        	super.onProgressUpdate(values);
        }

        
        @Override
        protected void onPostExecute(Integer integer) //integer: number of items downloaded
        {
        	Log.i(TAG, "onPostExecute");
            
        	// Zero rows shows network_off as a toast and in the header, and the list is never
        	// built.
        	if (integer == 0)
        	{
        		String s_network_off = getResources().getString(R.string.network_off); 
        		Toast.makeText(MetroHorariosDetalle.this, s_network_off, Toast.LENGTH_SHORT).show();
        		tvEstacion.setText(s_network_off);
        	}
        	else
        	{
	           	String s_travel = getResources().getString(R.string.travel) + ": ";
           		String s_station = getResources().getString(R.string.station) + ": ";
           		
	        	// A direction of "0" shows the origen label and any other code shows destino,
	        	// followed by the station name on a second line.
	        	if (id_direccion.equals("0"))
	        	{
	           		tvEstacion.setText(s_travel + getResources().getString(R.string.origen) + "\n" + s_station + nomb_estacion);
	        	}
	        	else
	        	{
	           		tvEstacion.setText(s_travel + getResources().getString(R.string.destino) + "\n" + s_station + nomb_estacion);
	        	}
	        	
        		// prepareListData has to run before Visualizar so the new adapter receives the
        		// filled header list and child map.
        		prepareListData();
        		Visualizar();
        	}
        } // end onPostExecute
         
    } // end AsyncCallWS
    
}
