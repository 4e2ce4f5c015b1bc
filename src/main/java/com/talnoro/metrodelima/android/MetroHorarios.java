/*
 * Shows the next departures for every station in one travel direction. On creation it reads the
 * direction code from the launching intent and starts a background task that calls a SOAP service
 * with that code and an app status string, then pull-parses the raw XML reply one Table1 row at a
 * time. Each row is published as progress, so on the UI thread it is appended to listHorarios, the
 * whole list is re-sorted by station id (ascending for direction 0, descending otherwise) and the
 * list view is rebound. When the task ends, the header shows either a network-off message or the
 * direction summary. Tapping a row opens MetroHorariosDetalle with the direction, station id and
 * station name.
 */
package com.talnoro.metrodelima.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import ixnolio.android.browser.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MetroHorarios extends Activity{

	private String TAG = "HorarioEstaciones";

	/**
	 * Header text view: it shows the processing message while the task runs, then either the
	 * network_off text or the next-exit and travel-direction text set in onPostExecute.
	 */
	TextView		 tvResult;
	Button			 btnVillaGrau, btnGrauVilla;	 

	// Variables private
	private static final String sURL = "http://timetable.example/webservice/WebService.asmx";
	/**
	 * SOAP_ACTION is NAMESPACE followed by METHOD_NAME, so changing the method name means changing
	 * both strings.
	 */
	private static final String NAMESPACE = "http://timetable.example/webservice/";
	private static final String METHOD_NAME = "MetroDeLimaEstaciones";
	private static final String SOAP_ACTION = "http://timetable.example/webservice/MetroDeLimaEstaciones";
	
	/**
	 * Direction code taken from the launching intent. It is sent to the service, compared with "0"
	 * in onPostExecute, parsed as an int when sorting and forwarded to the detail screen, so it
	 * must be integer text.
	 */
	private String direccion;
	
	/**
	 * Rows in display order. Only onProgressUpdate adds to it, on the UI thread, and both the
	 * adapter and the click listener read it by position, so a list index and a row index always
	 * name the same entry.
	 */
	ArrayList<ClsHorario> listHorarios = new ArrayList<ClsHorario>(); 

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   	setContentView(R.layout.activity_horarios);
	    
		tvResult = (TextView) findViewById(R.id.tv_txtDireccion);

		btnVillaGrau = (Button) findViewById(R.id.btnVilla_Grau);
		btnGrauVilla = (Button) findViewById(R.id.btnGrau_Villa);
		
		// The launching intent must carry a "direccion" string; if it has no extras at all,
		// getExtras returns null and the next line throws.
		Bundle extras = getIntent().getExtras();
		direccion = extras.getString("direccion");

		listHorarios.clear();

	    // The AsyncTask runs onPreExecute right away on the UI thread, doInBackground on a worker
	    // thread, and onProgressUpdate and onPostExecute back on the UI thread, so listHorarios is
	    // touched only from the UI thread.
	    AsyncCallWS task = new AsyncCallWS() ;
	    task.execute() ;

	    // The listener is attached before any adapter exists. It reads listHorarios at click time,
	    // so it stays valid while populateListView replaces adapters.
	    registerClickCallback();
	}

    private void registerClickCallback() 
    {
    	ListView list = (ListView) findViewById(R.id.custom_list); 
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick (AdapterView<?> parent, android.view.View viewClicked, int position, long id) 
            {
				// The position maps straight to a listHorarios index because the adapter renders
				// that same list in its current sorted order.
				ClsHorario horarioClicked = listHorarios.get(position);
				int idEstacion = horarioClicked.getIdEstacion();
				String nombEstacion = horarioClicked.getEstacion();
				
				// These extra keys must match the ones read in MetroHorariosDetalle.onCreate. The
				// station id travels as text, so id 7 becomes "7".
				Intent intent = new Intent(viewClicked.getContext(), MetroHorariosDetalle.class);
				intent.putExtra("idireccion", direccion);
				intent.putExtra("idestacion", Integer.toString(idEstacion));
				intent.putExtra("nombestacion", nombEstacion);
				startActivity(intent);
            }

        });
    }
    
    /**
     * Sorts listHorarios in place. A sortOrder of 0 sorts ascending and any other value sorts
     * descending, so ids 3,1,2 become 1,2,3 for 0 and 3,2,1 for 1.
     */
    private void getHorarioOrder(int sortOrder)
    {
        if (sortOrder == 0)
        {
            // A chained comparator holding one comparator orders exactly as that comparator does;
            // further comparators passed here would only break ties.
            Collections.sort(listHorarios, new HorarioChainedComparator(new HorarioIdComparatorAsc()));
        }
        else
        {
            Collections.sort(listHorarios, new HorarioChainedComparator(new HorarioIdComparatorDes()));
        }
    }
    
	/**
	 * Runs once per received row and re-sorts the whole list after each append, so the list is
	 * ordered at every progress step. Integer.parseInt throws NumberFormatException if direccion
	 * is not integer text.
	 */
	private void setListData(int idestacion, String nombestacion, String horaprox, int dia)
	{
		ClsHorario estacion = new ClsHorario();
			
		estacion.setIdEstacion(idestacion);
		estacion.setEstacion(nombestacion);
		estacion.setHora(horaprox);
		estacion.setDia(dia);
			
		listHorarios.add(estacion);
		getHorarioOrder(Integer.parseInt(direccion));
	}
	
	/**
	 * Builds a new adapter over the same listHorarios on every call, so the view redraws the full
	 * current list after each row arrives.
	 */
	private void populateListView() 
    {
		MyListAdapter adapter = new MyListAdapter();
        ListView lista = (ListView) findViewById(R.id.custom_list);
        
        lista.setAdapter(adapter);
    }
	
	/** ArrayAdapter connects to our activity_horarios_item.xml */
	private class MyListAdapter extends ArrayAdapter<ClsHorario>
	{
		public MyListAdapter() 
		{
	        // The adapter is backed by listHorarios itself, the list that setListData fills and
	        // sorts.
	        super(MetroHorarios.this, R.layout.activity_horarios_item, listHorarios);
		}
	        
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	// Reuses the recycled row view Android passes in and inflates a new one only when none
	    	// is offered.
	    	View itemView = convertView;
	    	if (itemView == null)
	    	{
	    		itemView = getLayoutInflater().inflate(R.layout.activity_horarios_item,parent,false);
	    	}
	       // Find the horario to work with.
	       ClsHorario horarioActual = listHorarios.get(position);
	       
	        // Fill the view (fill in ordinal number  & estacion)
	        TextView txtOrden = (TextView) itemView.findViewById(R.id.item_txtOrden);
	        // Ordinals are 1-based, so position 0 shows "1.".
	        txtOrden.setText(Integer.toString(position+1) + ".");
	        
	        TextView txtEstacion = (TextView) itemView.findViewById(R.id.item_txtExtacion);
	        // Concatenating with "" turns a null station name into the text "null" instead of
	        // passing null to setText.
	        txtEstacion.setText(horarioActual.getEstacion()+"");
	        
	        TextView txtHoraProx = (TextView) itemView.findViewById(R.id.item_txtHoraProx);
	        txtHoraProx.setText(" " + horarioActual.getHora() + " ");
	        
	        // Fill the view (fill in the day marker)
	        TextView txtDia = (TextView) itemView.findViewById(R.id.item_txtDia);
	        // A dia value of 1 shows the next_day string. Any other value clears the label, so a
	        // recycled row does not keep the marker from an earlier entry.
	        if(horarioActual.getDia() == 1)
	        {
	        	txtDia.setText(getResources().getString(R.string.next_day));
	        }
	        else
	        {
	        	txtDia.setText(null);
	        }

	        return itemView;
	    }
	}
	
    // PROCESS XML DATA
    // -------------------------------- 
    private class AsyncCallWS extends AsyncTask<Object, String, Integer>
    {        
    	@Override
        protected void onPreExecute()
        {
        	// The header shows this processing text until onPostExecute replaces it.
        	tvResult.setText(getResources().getString(R.string.processing));
        }
    	
    	// DOWNLOAD DATA AND PROCESS RESPONSE
	    // ----------------------------------
	    @Override
	    protected Integer doInBackground(Object... params)
	    {
	    	Log.i(TAG, "doInBackground");
	    	// Runs on the worker thread: download first, then parse. A failed download yields a
	    	// null parser, which tryParsingXmlData counts as 0 rows.
	    	return tryParsingXmlData(tryDownloadingXmlData());
	    }
        
        protected XmlPullParser tryDownloadingXmlData()
        {
        	// The request carries two string properties, "Direccion" and "App", whose names must
        	// match the service's parameter names.
        	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
  
        	PropertyInfo param = new PropertyInfo();
        	param.setName("Direccion");
        	param.setValue(direccion);
        	param.setType(String.class);
        	request.addProperty(param);
  
        	PropertyInfo paramApp = new PropertyInfo();
        	paramApp.setName("App");
        	paramApp.setValue(getResources().getString(R.string.app_estatus));
        	paramApp.setType(String.class);
        	request.addProperty(paramApp);

        	// Builds a SOAP 1.1 envelope with .NET-style serialization (dotNet true). With
        	// implicitTypes false, type attributes are written for the properties.
        	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        	soapEnvelope.dotNet = true;
        	soapEnvelope.setOutputSoapObject(request);
        	soapEnvelope.implicitTypes = false;
        	HttpTransportSE androidHttpTransport = new HttpTransportSE(sURL);
        	try
        	{
        		// With debug on, HttpTransportSE keeps the raw reply text in responseDump. That
        		// raw text is what gets parsed here, not the deserialized envelope body.
        		androidHttpTransport.debug=true;
        		androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
        		// The whole raw envelope goes to the pull parser, so Table1 elements are found at
        		// any depth of the reply.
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
            // A result of 0 means "no data" to onPostExecute. It covers a failed download and a
            // parse exception alike, and rows published before an exception stay in the list.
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
         * The tag names are matched case-insensitively when setting and clearing the flags below.
         */
        private final static String  PS_TABLE                     = "Table1";
        private final static String  PS_IDESTACION                = "IDESTACION";
        private final static String  PS_NOMBRE                    = "NOMBRE";
        private final static String  PS_HORAPROX                  = "HORAPROX";
        private final static String  PS_DIA                       = "DIA";
        
        /**
         * Walks the pull events. A START_TAG sets a flag for a field inside Table1, a TEXT event
         * stores the text of every raised flag, and the Table1 END_TAG publishes the row and
         * lowers b_table. The s_ values are not reset between rows, so a row without a field
         * repeats the previous row's text for it.
         */
        private int processReceivedData(XmlPullParser parser) throws XmlPullParserException, IOException
        {
        	int rowCount = 0;        	
            Boolean b_table    					= false;

            Boolean b_idestacion    			= false;
            Boolean b_nombre    				= false;
            Boolean b_horaprox   				= false;
            Boolean b_dia      					= false;
                        
           	String s_idestacion      = "";
           	String s_nombre    		 = "";
           	String s_horaprox   	 = "";
           	String s_dia   			 = "";
        	        		  
          		              
            // The value -1 matches no case, so the first pass only advances to the parser's first
            // event.
            int eventType = -1;

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // The name is captured before the switch and is used only for the case-sensitive
                // Table1 match in END_TAG.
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
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_NOMBRE))
                    	{
                       		b_nombre = true;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_HORAPROX))
                    	{
                       		b_horaprox = true;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_DIA))
                    	{
                       		b_dia = true;
                     	}
                    	break;
                    case XmlPullParser.TEXT://-------------------------------------------------------
                    	// Text is stored only while inside a field element. Each field's end tag
                    	// lowers its flag, so whitespace between elements is not captured.
                    	if (b_idestacion)
                    	{
                    		s_idestacion = parser.getText();
                    	}
                    	if (b_nombre)
                    	{
                    		s_nombre = parser.getText();
                    	}
                    	if (b_horaprox)
                    	{
                    		s_horaprox = parser.getText();
                    	}
                    	if (b_dia)
                    	{
                    		s_dia = parser.getText();
                      	}
                    	break;
                    case XmlPullParser.END_TAG://----------------------------------------------------
                    	// Only an exact-case "Table1" end tag publishes a row. A reply with three
                    	// Table1 rows gives three publishProgress calls and a rowCount of 3.
                    	if (name.equals(PS_TABLE))
                    	{
                           ++rowCount;
                           publishProgress(s_idestacion, s_nombre, s_horaprox, s_dia);
                        }
                    	// b_table is lowered after publishing. The field checks below then skip,
                    	// which only matters at a Table1 end tag.
                    	if (parser.getName().equalsIgnoreCase (PS_TABLE))
                    	{
                       		b_table = false;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_IDESTACION))
                    	{
                       		b_idestacion = false;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_NOMBRE))
                    	{
                       		b_nombre = false;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_HORAPROX))
                    	{
                       		b_horaprox = false;
                     	}
                    	if (b_table && parser.getName().equalsIgnoreCase (PS_DIA))
                    	{
                       		b_dia = false;
                     	}
                        break;
                   }
                eventType = parser.next();
            } // end while
            
            // An empty publish sends zero values, so onProgressUpdate logs that nothing was
            // downloaded.
            if (rowCount == 0)
            {
            	publishProgress();
            }
            Log.i(TAG, "finishing...");
            
            return rowCount;
        }

        
        @Override
        protected void onProgressUpdate(final String... values)
        {
        	Log.i(TAG, "onProgressUpdate");
        	
        	// The number of values tells the cases apart: 0 means no rows arrived and 4 means one
        	// parsed row.
        	if (values.length == 0)
        	{ 
            	Log.i(TAG, "No data downloaded");
        	}
        	if (values.length == 4)
        	{ 
            	// IDESTACION and DIA must be integer text, or parseInt throws on the UI thread.
            	// For example, values "5", a name, "10:30" and "1" give station 5 with the
            	// next-day marker.
            	int    idestacion    = Integer.parseInt(values[0]);
            	String nombre     	 = values[1];
            	String horaprox  	 = values[2];
            	int    dia 			 = Integer.parseInt(values[3]);

            	Log.i(TAG,  idestacion+","+ nombre+","+ horaprox+","+ dia);
            	setListData(idestacion, nombre, horaprox, dia);
            	// Each row is stored, the list re-sorted and the view rebound, so rows appear one
            	// by one while parsing continues.
            	populateListView();
         	}
        	super.onProgressUpdate(values);
        }

        
        @Override
        protected void onPostExecute(Integer integer) //integer: number of items downloaded
        {
        	Log.i(TAG, "onPostExecute");
            
        	// Zero rows shows network_off both as a toast and in the header. This also happens
        	// when the reply arrives but holds no Table1 rows.
        	if (integer == 0)
        	{
        		String s_network_off = getResources().getString(R.string.network_off); 
        		Toast.makeText(MetroHorarios.this, s_network_off, Toast.LENGTH_SHORT).show();
        		tvResult.setText(s_network_off);
        	}
        	else
        	{ 
	           	tvResult.setText(null);
	           	String s_next_exit = getResources().getString(R.string.next_exit);
	           	String s_travel = getResources().getString(R.string.travel) + ": ";
	           	
	        	// The string "0" selects the origen label and any other code selects destino,
	        	// matching the ascending/descending choice in getHorarioOrder.
	        	if (direccion.equals("0"))
	        	{
		           	tvResult.setText(s_next_exit + "...\n" + s_travel + getResources().getString(R.string.origen));
	        	}
	        	else
	        	{
		           	tvResult.setText(s_next_exit + "...\n" + s_travel + getResources().getString(R.string.destino));
	        	}
	        }
        } // end onPostExecute
         
    } // end AsyncCallWS

}
