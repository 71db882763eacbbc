package com.sylator.santa;

import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.ui.Santa;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends a plain-text mail over SMTP. The server and the sender address are the JVM's standard
 * Jakarta Mail properties (mail.smtp.host, mail.smtp.port, mail.from and so on; without them the
 * server is localhost:25). Replies go to the email of the logged-in user's store when the Store
 * table has one.
 */
public class ReportMail {

    private final Santa santa;

    public ReportMail(Santa santa) {
        this.santa = santa;
    }

    /**
     * recipients is the text of the recipient field: addresses separated by commas, semicolons or
     * spaces. Returns false, after logging, when the mail could not be built or sent.
     */
    public boolean sendReportMail(String subject, String body, String recipients) {
        try {
            Session session = Session.getInstance(System.getProperties());
            MimeMessage message = new MimeMessage(session);
            message.setFrom();
            String storeEmail = storeEmail();
            if (storeEmail != null) {
                message.setReplyTo(InternetAddress.parse(storeEmail));
            }
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients.replace(';', ','), false));
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            message.setSentDate(new Date());
            Transport.send(message);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(ReportMail.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * The email of the store whose code is the current company's store code, or null. The database
     * layer stores an empty value as "NULL", which is no email either.
     */
    private String storeEmail() {
        String storeCode = santa.currentUser.getParentCompany().getStoreCode();
        StoreDataList storeDataList = new StoreDataList(santa.da);
        storeDataList.selectAll(santa.da);
        return storeDataList.getOriginalList().stream()
                .filter(store -> store.getCode() != null && storeCode != null && store.getCode().trim().equals(storeCode.trim()))
                .map(Store::getEmail)
                .filter(email -> email != null && !email.trim().isEmpty() && !email.equals("NULL"))
                .findFirst().orElse(null);
    }
}
