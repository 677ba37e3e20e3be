package com.cyderia.etl.service;

import jakarta.mail.internet.MimeMessage;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Mails a scheduled report, with its file attached or not, through the mail sender given.
 */
@Component("emailTemplateService")
public class EmailTemplateService {
    static final Logger logger = LoggerFactory.getLogger(EmailTemplateService.class);

    public void sendMail(String from, String[] to, String subject, String body, String filefullpath, boolean attach, JavaMailSender mailSender) throws Exception {
        MimeMessage message = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message, attach, "UTF-8");
        helper.setFrom(from);
        helper.setTo(to);
        helper.setSubject(subject);
        helper.setText(body);
        if (attach) {
            File file = new File(filefullpath);
            helper.addAttachment(file.getName(), new FileSystemResource(file));
        }
        mailSender.send(message);
        logger.info("Scheduled report mailed: " + subject);
    }
}
