/*
 * Signs a user in from two text fields. A click starts a UserLogin task. Off the main thread, the
 * task fetches a CSRF token, posts the credentials as JSON and, on a 200 answer, writes the token,
 * session id and session name to the "settings" preferences. Back on the main thread, the task
 * either brings back the main shell and finishes this screen or marks the password field with an
 * error. connect is a separate call that sends a stored token and session cookie to learn which
 * user a session belongs to. It does network I/O, so callers must run it off the main thread.
 */
package com.raltarix.metal.walkandthecity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Signs in on the server and keeps the session in the "settings" preferences, where BaseActivity
 * reads it.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText username;
    /**
     * Both fields are looked up in onCreate; password also carries the error shown after a failed
     * login.
     */
    private EditText password;

    /**
     * The user that the server's connect call answers with; uid is "0" for a session without one.
     */
    public static class User {
        public String uid;
        public String sessionId;
        public String sessionName;
    }

    /**
     * Reads an entire stream as one string; an empty stream yields "".
     */
    static String convertStreamToString(java.io.InputStream is) {
        // The \\A delimiter matches only at the start of input, so the first token runs to the end
        // of the stream and one next() call returns the whole content.
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The texts are read here on the main thread and handed to the task, so
                // doInBackground never touches the views; each click starts a separate task.
                new UserLogin(username.getText().toString(), password.getText().toString()).execute();
            }
        });
    }

    /**
     * Asks the server which user the stored session belongs to.
     */
    public User connect(String token, String sessionName, String sessionID) throws IOException {
        URL link = new URL("https://walkmap.example/walkandthecity/api/system/connect.json");
        HttpURLConnection conn = (HttpURLConnection) link.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        // No body is sent: the session travels in the token header and a cookie built as name=id,
        // so session name S and id abc give the value S=abc.
        conn.setRequestProperty("X-CSRF-Token", token);
        conn.setRequestProperty("Cookie", sessionName + "=" + sessionID);
        try {
            // getInputStream sends the request and throws IOException on an error status, so only
            // a readable answer reaches the JSON parsing.
            JSONObject answer = new JSONObject(convertStreamToString(new BufferedInputStream(conn.getInputStream())));
            User user = new User();
            user.uid = answer.getJSONObject("user").getString("uid");
            user.sessionId = answer.getString("sessid");
            user.sessionName = answer.getString("session_name");
            return user;
        } catch (JSONException e) {
            // A malformed answer or a missing uid, sessid or session_name key is rethrown as
            // IOException, so callers handle one exception type.
            throw new IOException(e);
        } finally {
            // Runs after the return and after either exception, releasing the connection on every
            // path.
            conn.disconnect();
        }
    }

    /**
     * Gets a CSRF token and posts the login. An accepted login is kept and the shell is brought
     * back, created anew so that it reads the session.
     */
    class UserLogin extends AsyncTask<Void, Void, Boolean> {

        private final String name;
        private final String pass;

        UserLogin(String name, String pass) {
            this.name = name;
            this.pass = pass;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                URL urlToken = new URL("https://walkmap.example/walkandthecity/services/session/token");
                HttpURLConnection connToken = (HttpURLConnection) urlToken.openConnection();
                // The token request uses the default GET, and its whole body is taken as the token
                // string.
                String csrfToken = convertStreamToString(new BufferedInputStream(connToken.getInputStream()));
                connToken.disconnect();

                URL link = new URL("https://walkmap.example/walkandthecity/api/user/login.json");
                HttpURLConnection conn = (HttpURLConnection) link.openConnection();
                // setDoOutput lets the credentials be written as the request body.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-CSRF-Token", csrfToken);
                JSONObject credentials = new JSONObject();
                credentials.put("username", name);
                credentials.put("password", pass);
                Writer writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(credentials.toString());
                // Closing the writer flushes the JSON body before getResponseCode sends the
                // request and waits for the status.
                writer.close();

                // Any status other than 200 counts as a refused login, and the body is not read.
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    return false;
                }
                JSONObject answer = new JSONObject(convertStreamToString(new BufferedInputStream(conn.getInputStream())));
                conn.disconnect();
                // apply updates the in-memory preferences at once and writes the file later, so
                // the MainActivity started in onPostExecute already sees the new session. A
                // missing key throws before apply, so nothing is written and the old values stay.
                getSharedPreferences("settings", MODE_PRIVATE).edit()
                        .putString("token", answer.getString("token"))
                        .putString("session_id", answer.getString("sessid"))
                        .putString("session_name", answer.getString("session_name"))
                        .apply();
                return true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread with the value doInBackground returned.
            if (success) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task;
                // finish then removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // The same error is shown whether the server refused the login or the network or
                // the answer failed.
                password.setError(getString(R.string.login_failed));
            }
        }
    }
}
