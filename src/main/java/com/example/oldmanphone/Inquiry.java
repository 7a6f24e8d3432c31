/*
 * Sends the user's typed inquiry to the app's server and reports the reply in a message box. The
 * submit button is disabled while a request is pending. It is enabled again when submit() refuses
 * to send, when the request fails, or when the server replies with anything but "Y". After a "Y"
 * reply, the success box is opened with request code _submitok, and onActivityResult closes the
 * screen when that code comes back.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Inquiry extends Activity {

	
    private EditText inputext;
    private Button submitbtn;

    private httpjson jsontask=null;
    /**
     * Request code linking the success message box to onActivityResult, which finishes the
     * activity.
     */
    final int _submitok=1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inquiry);
		
        ImageButton returnbtn=(ImageButton) findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new Button.OnClickListener(){
               public  void onClick(View view){
            	   exitme();
               }             
        });

        inputext=(EditText)findViewById(R.id.editTextTextMultiLine);
        
        submitbtn=(Button)findViewById(R.id.submitbtn);
        submitbtn.setOnClickListener(new Button.OnClickListener(){
               public  void onClick(View view){
               	// Disabling first prevents a second tap from sending a duplicate while the request
               	// runs. Only a refusal inside submit() re-enables it here. Network outcomes
               	// re-enable it in the handler.
               	view.setEnabled(false);
	           	if (!submit()){
	           		view.setEnabled(true);
	           	}
               }             
        });
        
	}
	
	
    /**
     * Returns false without sending if the trimmed text is empty or the network check fails.
     * Otherwise it starts the request asynchronously and returns true before any reply arrives.
     */
    private  boolean submit(){
    	boolean ret=false;
    	String txt=inputext.getText().toString().trim();
    	if (txt.equals("")){
    		globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.inquirytitle),"","",1,"",0);
    		inputext.requestFocus();
    		return ret;
    	}
    	// A negative result from Scannetword is treated as no connection.
    	if (globalClass.Scannetword(this)<0){
    		globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.connectionErr),"","",1,"",0);
	    	return ret;
	    }

        // LinkedHashMap keeps the parameters in insertion order for httpjson.
        Map<String, String> actParams = new LinkedHashMap<String, String>();
        actParams.put("0-action", "inquiry"); 
        actParams.put("0-DeviceSystem", "android"); 
        actParams.put("0-Tag", "Magnifying");
        actParams.put("0-Name", getString(R.string.app_name));
        actParams.put("0-Content", txt);
        
    	jsontask=new httpjson(getString(R.string.app_url));
		jsontask.setTaskHandler(	new httpjson.HttpTaskHandler() {
									@Override
									public void taskSuccessful(ArrayList<String[]> ret,String op) {
										try {
											if (ret.size()>0){
												// The first reply row carries a status in [0] and a
												// message in [1]. Only "Y" counts as success. The
												// button then stays disabled, because the screen is
												// about to close.
												if (ret.get(0)[0].equals("Y")){
													globalClass.Messagebox(Inquiry.this, getString(R.string.MessageTitle), ret.get(0)[1],"","",2,"",_submitok);
												}else {
							        	    		submitbtn.setEnabled(true);
													globalClass.Messagebox(Inquiry.this, getString(R.string.MessageTitle), ret.get(0)[1],"","",1,"",0);
												}
											}else{
												// An empty reply saved nothing: as a failed request.
												taskFailed(op);
											}
										}catch(Exception e){		
										}
									}
							        @Override
							        public void taskFailed(String op) {
					        	    	submitbtn.setEnabled(true);
					        	    	globalClass.Messagebox(Inquiry.this, getString(R.string.MessageTitle),getString(R.string.submitfail),"","",1,"",0);
							        }
				});
		jsontask.setparam(actParams);
		// The script name is passed to execute, and app_url was given to the constructor.
		jsontask.execute("inquiry_save.php");
    	
    	return true;
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data); 
        switch (requestCode) { 
            // Only the success box uses this code, so other results leave the screen open.
            case _submitok :  
            	exitme();
                break;  
            default : 
		}
	} 	
	
	private void exitme(){
		this.finish();
		overridePendingTransition(-1, -1);		
	}
	

}
