package com.garvinor.fgts.misc;

import com.garvinor.fgts.mvc.EmployeeBD;
import com.garvinor.fgts.mvc.EmployeeVO;
import com.garvinor.fgts.mvc.EmployerBD;
import com.garvinor.fgts.mvc.EmployerVO;

import core.CoreException;
import core.dao.Record;
import core.net.WebClient;
import core.ui.view.DataChain;
import core.util.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Talks to the FGTS server (AppConstants.serverUrl): form posts answered with XML. "login" gives
 * the worker's name and its employers, "check" names each registration field that does not
 * match, "register" stores a new password. The server's own messages come back as <error>.
 */
public class FgtsImporter
{
    /**
     * Tags read from each <employer> block, each stored under the column of the same name in
     * EmployerDAO.
     */
    private static final String[] employerFields = new String[]{
        "title", "record", "workingPapers", "accountType", "accountBase", "accountStatus",
        "locationCode", "category", "fgtsAccount", "admissionDate", "handlingDate", "optionDate",
        "interestRate", "rescissionValue", "balance", "history", "pendencies"
    };

    /**
     * Sent as name/value pairs to "check" and "register"; the form must hold every one of these
     * fields.
     */
    private static final String[] registrationFields = new String[]{
        "nis", "name", "father", "mother", "birthday", "city", "cpf", "rg", "voterRegistration"
    };

    /**
     * Fetches the worker's employers with its stored NIS and password and stores them (a known
     * fgtsAccount of this worker is updated, a new one added), then stores the worker with its
     * name, the sum of the balances and timeUpdate. A worker without id is added and gets one.
     */
    public List<EmployerVO> loadEmployers(EmployeeVO employee)
    {
        // Throws CoreException when the server can't be reached or answers with <error>, and
        // nothing is stored then.
        String reply = post("login",
            "nis", employee.get("nis").toString(),
            "password", employee.get("password").toString()
        );

        List<EmployerVO> employers = new ArrayList<>();
        // Sum of all balances in cents, from the digits of each: "R$ 1.234,56" counts as 123456.
        long totalCents = 0;
        for(String block : StringUtils.extractAllBetween(reply, "<employer>", "</employer>"))
        {
            EmployerVO employer = new EmployerVO();
            for(String field : employerFields)
            {
                employer.withField(field, readTag(block, field));
            }
            // The leading "0" makes a balance without digits count as 0 instead of failing to
            // parse.
            totalCents += Long.parseLong("0" + StringUtils.digitsOnly(employer.get("balance").toString()));
            employers.add(employer);
        }

        // Shown in Brazilian format: 123456 cents becomes "R$ 1.234,56". timeUpdate is in epoch
        // seconds.
        employee.withField("title", readTag(reply, "name"))
            .withField("balance", new DecimalFormat("'R$ '#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")))
                .format(BigDecimal.valueOf(totalCents, 2)))
            .withField("timeUpdate", (int)(System.currentTimeMillis() / 1000));
        // insert() adds the row (its id is copied back), update() updates it by id.
        if(employee.get("id") == null)
        {
            new EmployeeBD(employee).insert();
        }
        else
        {
            new EmployeeBD(employee).update();
        }

        // Runs after the worker is stored, so a new worker already has its id here.
        for(EmployerVO employer : employers)
        {
            employer.withField("employeeId", employee.get("id").getValue());
            // Looks up a stored employer of this worker with the same fgtsAccount; reusing its id
            // makes save() update it.
            Record[] stored = new EmployerBD(new EmployerVO()
                .withField("employeeId", employee.get("id").getValue())
                .withField("fgtsAccount", employer.get("fgtsAccount").getValue())
            ).getAll();
            if(stored.length > 0)
            {
                employer.withField("id", stored[0].get("id").getValue());
            }
            new EmployerBD(employer).save();
        }
        return employers;
    }

    /**
     * The server's message for each field of the form (nis, name, father, mother, birthday, city,
     * cpf, rg, voterRegistration) that does not match its records; empty when all match.
     */
    public List<String> getRegistrationErrors(DataChain form)
    {
        List<String> errors = new ArrayList<>();
        // Each <mismatch> text is unescaped and kept in the order the server sent it.
        for(String error : StringUtils.extractAllBetween(post("check", toParams(form, null)), "<mismatch>", "</mismatch>"))
        {
            errors.add(unescape(error));
        }
        return errors;
    }

    /**
     * Registers the password for the form's NIS, then logs in and imports the worker.
     */
    public EmployeeVO importEmployee(DataChain form, String password)
    {
        // Registers first, because the login in fromCredentials uses the new password.
        post("register", toParams(form, password));
        // The NIS is reduced to digits, as it was in the registration post.
        return EmployeeVO.fromCredentials(StringUtils.digitsOnly(form.get("nis").toString()), password);
    }

    private String[] toParams(DataChain form, String password)
    {
        List<String> params = new ArrayList<>();
        for(String field : registrationFields)
        {
            params.add(field);
            // Only nis is reduced to digits; every other field goes as typed.
            params.add(field.equals("nis") ? StringUtils.digitsOnly(form.get(field).toString()) : form.get(field).toString());
        }
        // Only "register" sends a password; "check" sends the form alone.
        if(password != null)
        {
            params.add("password");
            params.add(password);
        }
        return params.toArray(new String[params.size()]);
    }

    /**
     * Posts name/value pairs to the server page and returns its reply. The server's <error> text
     * and a server that can't be reached become a CoreException with a message for the user.
     */
    private String post(String page, String... params)
    {
        WebClient webClient = new WebClient()
            .setUri(AppConstants.serverUrl + page)
            .setMethod(WebClient.HttpMethod.POST);
        // params holds name, value, name, value...; its length must be even.
        for(int i = 0; i < params.length; i += 2)
        {
            webClient.addPostParam(params[i], params[i + 1]);
        }
        // With silent errors (the default) a failed connection gives an empty reply.
        String reply = webClient.downloadString();
        if(reply.length() == 0)
        {
            throw new CoreException("Não foi possível acessar o servidor do FGTS. Verifique sua conexão e tente novamente.");
        }
        // An <error> anywhere in the reply counts as a failure, even when other data came with it.
        String error = readTag(reply, "error");
        if(error.length() > 0)
        {
            throw new CoreException(error);
        }
        return reply;
    }

    private String readTag(String content, String tag)
    {
        return unescape(StringUtils.extractBetween(content, "<" + tag + ">", "</" + tag + ">"));
    }

    private String unescape(String text)
    {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
