/*
 * Builds one HTML mail with file attachments and sends it over authenticated SMTP on a background
 * thread, then reports success with a toast or failure with a dialog on the calling activity. The
 * addresses and password are read from Config on the caller's thread before the worker starts. The
 * worker builds the session properties, the message and the multipart body, and any exception
 * along the way ends in the failure dialog.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Sends one mail over SMTP, from Config.Send_Email_From to Config.Send_Email_To, authenticated
 * with the sending address and Config.Send_Email_Password. The server is Gmail's unless the
 * mail.smtp.* system properties name another.
 */
public class Email_Sender {

    /**
     * Used both to read the settings and as the target of the outcome messages.
     */
    Activity activity;

    public Email_Sender(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends off the UI thread and tells the user the outcome. Each attachment is
     * "file name|full path".
     */
    public void Send_Email(String subject, String html_body, List<String> attachments) {
        final String from = Config.Send_Email_From(activity);
        final String to = Config.Send_Email_To(activity);
        final String password = Config.Send_Email_Password(activity);
        new Thread(() -> {
            try {
                Properties properties = new Properties();
                properties.put("mail.smtp.host", "smtp.gmail.com");
                properties.put("mail.smtp.port", "587");
                properties.put("mail.smtp.auth", "true");
                properties.put("mail.smtp.starttls.enable", "true");
                // These are copied after the defaults, so any mail.smtp.* system property
                // overrides them; the tests use this to point host and port at a local server and
                // turn STARTTLS off.
                for (String name : System.getProperties().stringPropertyNames()) {
                    if (name.startsWith("mail.smtp.")) {
                        properties.put(name, System.getProperty(name));
                    }
                }
                Session session = Session.getInstance(properties, new jakarta.mail.Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(from, password);
                    }
                });
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(from));
                // InternetAddress.parse accepts a comma-separated list, so the to setting may name
                // several recipients.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
                message.setSubject(subject);
                // Part 0 is always the HTML body and attachments follow in list order, so the
                // first file is part 1.
                Multipart content = new MimeMultipart();
                MimeBodyPart body = new MimeBodyPart();
                body.setContent(html_body, "text/html; charset=utf-8");
                content.addBodyPart(body);
                for (String attachment : attachments) {
                    // The limit of 2 keeps any later '|' inside the path. An entry with no '|' has
                    // no element 1, and the resulting exception goes to the failure dialog like
                    // any send error.
                    String[] name_and_path = attachment.split("\\|", 2);
                    MimeBodyPart file_part = new MimeBodyPart();
                    file_part.attachFile(new File(name_and_path[1]));
                    file_part.setFileName(name_and_path[0]);
                    content.addBodyPart(file_part);
                }
                message.setContent(content);
                Transport.send(message);
                Common.Show_Toast(activity, "Email sent to " + to, Toast.LENGTH_LONG);
            } catch (Exception ex) {
                // The exception message is kept, so a server refusal such as an SMTP 535 on a
                // wrong password reaches the user.
                Common.Show_Dialog(activity, "Email", "The email was not sent.\n" + ex.getMessage());
            }
        }).start();
    }
}
