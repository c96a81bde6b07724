/*
 * Builds receipt and report printouts for a Star printer and sends them over a Bluetooth port.
 * Each public print method reads company, setup and customer records through the controllers in
 * the shared Variables object, using the SQLiteDatabase given to the constructor. It appends byte
 * chunks to a list in print order and hands the list to sendCommand. sendCommand joins the chunks
 * into one buffer, opens the port and writes the buffer inside a checked block, then reports the
 * outcome in a dialog with a sound. When a SalesHeader was passed and printing succeeded, it marks
 * that document as printed.
 */
package com.belnoria.orcaposmobile;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belnoria.orcaposmobile.DatabaseController.DBHelper;
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions;
import com.belnoria.orcaposmobile.Globals.GlobalFunctions;
import com.belnoria.orcaposmobile.Globals.GlobalVariables.Variables;
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer;
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel.BalanceHistory;
import com.belnoria.orcaposmobile.Models.CompanyInformationModel.CompanyInformation;
import com.belnoria.orcaposmobile.Models.CompanyModel.Company;
import com.belnoria.orcaposmobile.Models.CustomerModel.Customer;
import com.belnoria.orcaposmobile.Models.ItemModel.Item;
import com.belnoria.orcaposmobile.Models.ItemUnitModel.ItemUnit;
import com.belnoria.orcaposmobile.Models.PaymentModel.Payment;
import com.belnoria.orcaposmobile.Models.SalesHeaderModel.SalesHeader;
import com.belnoria.orcaposmobile.Models.SalesLineModel.SalesLine;
import com.belnoria.orcaposmobile.Models.SystemSetupModel.SystemSetup;
import com.belnoria.orcaposmobile.Models.TransferLineModel.TransferLine;
import com.belnoria.orcaposmobile.Models.UserModel.User;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds no state between calls apart from its fields, since each print method builds a fresh
 * command list. One instance can print many receipts in sequence, but it must be built with the
 * database and Variables that the controllers read from.
 */
public class StarPrinter {

    public enum RasterCommand
    {
        Standard,
        Graphics,
    }

    private static int printableArea = 576;

    /**
     * This is the shared connection holder. It supplies the logged-in user's phone for every
     * footer, and in sendCommand it supplies the database that receives the printed flag, which
     * need not be the constructor's database.
     */
    DBHelper.DatabaseConn dbHelper = DBHelper.DatabaseConn;
    /**
     * Provides today's invoice and payment totals per customer number for the balance blocks.
     */
    GlobalFunctions globalFunctions = new GlobalFunctions();
    /**
     * Formats quantities (strQty), freezer degrees (strPercent) and payment and cheque dates
     * (changeDateFormatForApp) for the printed text.
     */
    ExtensionFunctions extensionFunctions = new ExtensionFunctions();
    /**
     * This database is passed to every controller read in the print methods. sendCommand does not
     * use it; it writes the printed flag through dbHelper's database.
     */
    SQLiteDatabase database;
    /**
     * Source of the controllers that the print methods query, covering company information, system
     * setup, company, customer, sales line, item and sales header.
     */
    Variables globalVariables;

    /**
     * Both arguments are stored without checks. A null database or Variables fails only when a
     * print method first reads a record, not here.
     */
    public StarPrinter( SQLiteDatabase database, Variables globalVariables ) {
        this.database = database;
        this.globalVariables = globalVariables;
    }

    /**
     * Prints a priced order receipt. Company information, system setup and company flags are read
     * first because they decide which optional blocks appear: logo, bank details, freezer degrees,
     * delivery address and customer balance. Lines with quantity above zero are listed and summed
     * into net, VAT and total. The return value is the outcome of sendCommand, which also marks
     * the order as printed on success.
     */
    public boolean printOrderReceipt(Context context, String portName, String portSettings, int model, SalesHeader order, ArrayList<SalesLine> lines, String printDate, Bitmap logo, int paperSize){
        // Chunks are appended strictly in print order, and convertFromListByteArrayTobyteArray
        // later joins them end to end. Moving an add therefore moves that text on paper.
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;
        SystemSetup systemSetup;
        Company company;

        // Only model 0 fills the list. For any other value the switch does nothing, and
        // sendCommand still writes a zero-length buffer. If the port opens and the status is
        // clean, it also shows success and marks the order printed.
        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                systemSetup = globalVariables.getSystemSetupDatabaseController().readData(database);
                company = globalVariables.getCompanyDatabaseController().readData(database);

                command.add(new byte[]{});
                // The logo is optional, and StarBitmap converts it for the given paper size. If
                // the conversion throws StarIOPortException, the stack trace is printed and the
                // receipt continues without the image rather than aborting.
                if (logo != null) {
                    StarBitmap starbitmap = new StarBitmap(logo,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                // Company name, address and phone come from the single CompanyInformation record.
                // Each chunk ends in a newline, so they print on separate lines.
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                // Bank details print only when the Company record enables them. The bank name is
                // upper-cased, and the sort code and account number print as stored; the bank name
                // must be non-null because toUpperCase is called on it.
                if (company.getVisibleBankInfo()) {
                    command.add("".getBytes());
                    command.add(new byte[]{});
                    command.add("Bank Information\n".getBytes());
                    command.add(new byte[]{});
                    command.add((companyInfo.getBankName().toUpperCase() + "\n").getBytes());
                    command.add(("Sort Code: " + companyInfo.getBankSortCode() + "\n").getBytes());
                    command.add(("Account No.: " + companyInfo.getBankAccountNo() + "\n").getBytes());
                    command.add(new byte[]{});
                }

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" ORDER RECEIPT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                // Order fields are joined by string concatenation, so a null value such as a
                // missing comment prints as the text null rather than failing.
                command.add(("Order No     : " + order.getDocumentNo() + "\n").getBytes());
                command.add(("Date         : " + order.getOrderDate() + "\n").getBytes());
                command.add(("Customer     : " + order.getSellToCustomerNo() + "\n").getBytes());
                command.add(("Order Note   : " + order.getComment() + "\n").getBytes());
                // printDate is the caller's print timestamp. It is printed separately from the
                // order date two lines above, under the same label.
                command.add(("Date         : " + printDate + "\n").getBytes());

                // Freezer temperatures print only when the company flag is set. In that case
                // getStartingDegree and getEndingDegree must be non-null, since doubleValue is
                // called on each before strPercent formats it.
                if (company.getEnableFreezerDegree()) {
                    command.add(("Starting Degree : " + extensionFunctions.strPercent(order.getStartingDegree().doubleValue())+"\n").getBytes());
                    command.add(("Ending Degree   : " + extensionFunctions.strPercent(order.getEndingDegree().doubleValue())+"\n").getBytes());
                }

                // The customer is looked up by the sell-to number and supplies the delivery block
                // and the balance flag. The header above prints only the raw customer number taken
                // from the order.
                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, order.getSellToCustomerNo());

                String address = customer.getShipToAddress().toString();
                String postCode = customer.getShipToPostCode().toString();

                // The delivery block prints when at least one of the ship-to address or post code
                // is non-empty, and each line inside appears only if its own value is non-empty.
                // Example: with an empty address and a set post code, the heading and the post
                // code line print.
                if(address.equals("") && postCode.equals("")){

                }else {
                    command.add(("").getBytes());
                    command.add(new byte[]{});
                    command.add(("Delivery To\n").getBytes());
                    command.add(new byte[]{});
                    if(!address.equals("")) {
                        command.add(("Address   : " + address + "\n").getBytes());
                    }
                    if(!postCode.equals("")) {
                        command.add(("Post Code : " + postCode + "\n").getBytes());
                    }
                }

                // These are running totals over the printed lines. VAT is not summed separately
                // but is taken later as inclusive minus exclusive, so both totals must cover
                // exactly the same lines.
                double totalAmountInclVat = 0;
                double totalAmountExclVat = 0;
                double totalDiscountAmount = 0;

                command.add(("").getBytes());
                command.add(("Description").getBytes());
                command.add(new byte[]{});
                command.add(("Amount\n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                // The single-line design prints the name followed by quantity, unit and the
                // VAT-inclusive amount. The other design puts the name on its own line and shows
                // quantity, unit price and amount on the next. Both loops skip lines whose
                // quantity is zero or negative, so such lines are neither shown nor counted.
                if(systemSetup.getReceiptSingleLineDesign()){
                    for (SalesLine line : lines) {
                        if(line.getQuantity() > 0){
                            command.add(new byte[]{});
                            command.add((line.getItemName()).getBytes());
                            command.add(new byte[]{});
                            // strQty formats the quantity. The amount after the asterisk is the
                            // VAT-inclusive line amount, the same value added to
                            // totalAmountInclVat below.
                            command.add((extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit() + " *" + String.format("", line.getLineAmountInclVat()) + "\n").getBytes());

                            // Example: lines of 12.00 inclusive and 10.00 exclusive, plus 6.00
                            // inclusive and 5.00 exclusive, give totals of 18.00 and 15.00. The
                            // VAT total later prints 3.00.
                            totalAmountInclVat += line.getLineAmountInclVat();
                            totalAmountExclVat += line.getLineAmount();
                            totalDiscountAmount += line.getLineDiscount();
                        }
                    }
                }else{
                    for (SalesLine line : lines) {
                        if(line.getQuantity() > 0){
                            command.add(new byte[]{});
                            command.add((line.getItemName() + "\n").getBytes());
                            // In the two-line layout the unit price follows the at sign. The
                            // VAT-inclusive line amount goes in the next chunk, after the
                            // separating entry.
                            command.add(("  " + extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit() + " @" + String.format("", line.getItemUnitPrice())).getBytes());
                            command.add(new byte[]{});
                            command.add(("*" + String.format("", line.getLineAmountInclVat()) + "\n").getBytes());

                            totalAmountInclVat += line.getLineAmountInclVat();
                            totalAmountExclVat += line.getLineAmount();
                            totalDiscountAmount += line.getLineDiscount();
                        }
                    }
                }

                command.add(new byte[]{});
                command.add("".getBytes());

                // Discount is shown only when the document type is exactly "Order" and the summed
                // line discount is above zero. Other types never print it, even when their lines
                // carry discount.
                if(order.getDocumentType().equals("Order")) {
                    if (totalDiscountAmount > 0) {
                        command.add("Discount Amount ".getBytes());
                        command.add(new byte[]{});
                        command.add(("*" + String.format("", totalDiscountAmount) + "\n").getBytes());
                    }
                }

                command.add(new byte[]{});
                command.add("Net Total ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalAmountExclVat) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("VAT Total ".getBytes());
                command.add(new byte[]{});
                // VAT is derived rather than stored: it is totalAmountInclVat minus
                // totalAmountExclVat over the same filtered lines.
                command.add(("*" + String.format("", (totalAmountInclVat - totalAmountExclVat)) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("Total GBP ".getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalAmountInclVat) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add(("").getBytes());
                // The balance block follows the customer flag. Previous balance is the stored
                // customer balance, and today's invoice and payment come from GlobalFunctions by
                // customer number. The total is previous plus invoice; the new balance is previous
                // plus invoice minus payment. Example: 100, 40 and 30 give 140 and 110. The
                // payment line is skipped when payment is zero or below.
                if(customer.getShowBalanceInfo()) {
                    String formatTypePrice = "";

                    Double todayInvoice = globalFunctions.getCustomerTodayInvoiceTotal(customer.getCustomerNo());
                    Double todayPayment = globalFunctions.getCustomerTodayPaymentTotal(customer.getCustomerNo());
                    Double previousBalance = customer.getBalance();

                    command.add(new byte[]{});
                    command.add(("Balance Info\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Previous Balance GBP: *" + String.format(formatTypePrice, previousBalance) + "\n").getBytes());
                    command.add(("Today Invoice GBP   : *" + String.format(formatTypePrice, todayInvoice) + "\n").getBytes());
                    command.add(("").getBytes());
                    command.add(("Total Balance GBP   : *" + String.format(formatTypePrice, (previousBalance + todayInvoice)) + "\n").getBytes());
                    if (todayPayment > 0) {
                        command.add(("Payment GBP         : *" + String.format(formatTypePrice, (todayPayment)) + "\n").getBytes());
                    }
                    command.add(("").getBytes());
                    command.add(("New Balance GBP     : *" + String.format(formatTypePrice, (previousBalance + todayInvoice - todayPayment)) + "\n").getBytes());
                    command.add(("").getBytes());
                }

                // The footer shows the order's salesperson code but the phone of whoever is logged
                // in through dbHelper, so the two can belong to different people.
                command.add(("User : " + order.getSalesPersonCode() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());
                command.add(new byte[]{});
                command.add(("Thank you for shopping ... \n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        // Passing the order lets sendCommand flag this document number as printed once the write
        // succeeds.
        return sendCommand(context, portName, portSettings, command, order);
    }

    /**
     * Prints a return receipt for a credit memo. It lists quantity per line instead of price and
     * sums the VAT-inclusive amounts of positive-quantity lines into one total. It then prints the
     * total only if setup enables it, followed by the customer balance block. The header goes to
     * sendCommand, so a successful print marks it.
     */
    public boolean printCreditMemoReceipt(Context context, String portName, String portSettings, int model, SalesHeader header, ArrayList<SalesLine> lines, String printDate, Bitmap bitmap, int paperSize){
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                SystemSetup systemSetup = globalVariables.getSystemSetupDatabaseController().readData(database);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" RETURN RECEIPT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                // This header prints raw document, date, customer number and note values from the
                // credit memo. Unlike the hot-sales return receipt, no customer name or post code
                // appears here.
                command.add(("Doc. No      : " + header.getDocumentNo() + "\n").getBytes());
                command.add(("Date         : " + header.getOrderDate() + "\n").getBytes());
                command.add(("Customer     : " + header.getSellToCustomerNo() + "\n").getBytes());
                command.add(("Note         : " + header.getComment() + "\n").getBytes());
                command.add(("Date         : " + printDate + "\n").getBytes());
                command.add(("").getBytes());


                double totalAmount = 0;
                command.add(("Description").getBytes());
                command.add(new byte[]{});
                command.add(("Quantity\n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                // Both design settings produce the same per-line entries here: the item name, then
                // two spaces, quantity and unit. Lines with quantity zero or below are skipped and
                // not added to totalAmount.
                if(systemSetup.getReceiptSingleLineDesign()) {
                    for (SalesLine line : lines) {
                        if(line.getQuantity() > 0) {
                            command.add(new byte[]{});
                            command.add(line.getItemName().getBytes());
                            command.add(new byte[]{});
                            command.add(("  " + extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit()).getBytes());
                            // totalAmount sums VAT-inclusive line amounts over the printed lines
                            // only. Example: 12.00 and 6.00 give 18.00.
                            totalAmount += line.getLineAmountInclVat();
                        }
                    }
                }else{
                    for (SalesLine line : lines) {
                        if(line.getQuantity() > 0) {
                            command.add(new byte[]{});
                            command.add(line.getItemName().getBytes());
                            command.add(new byte[]{});
                            command.add(("  " + extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit()).getBytes());
                            totalAmount += line.getLineAmountInclVat();
                        }
                    }
                }

                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(("Discount Amount ").getBytes());
                command.add(new byte[]{});
                // The summed return value is printed with a minus after the asterisk. The optional
                // total below shows the same value without the sign.
                command.add(("*-" + String.format("", totalAmount) + "\n").getBytes());

                command.add(new byte[]{});
                // The total line appears only when system setup enables totals on return receipts.
                // Otherwise the receipt goes straight to the balance block.
                if(systemSetup.getTotalAmountOnReturnReceipt()) {
                    command.add("Total GBP ".getBytes());
                    command.add(new byte[]{});
                    command.add(new byte[]{});
                    command.add(new byte[]{});
                    command.add(("*" + String.format("", totalAmount) + "\n").getBytes());
                    command.add(new byte[]{});
                    command.add(new byte[]{});
                    command.add(new byte[]{});
                }

                command.add(("").getBytes());

                // The customer is fetched here only to decide on and fill the balance block. The
                // header above prints only the raw customer number.
                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, header.getSellToCustomerNo());
                if(customer.getShowBalanceInfo()) {
                    String formatTypePrice = "";

                    Double todayInvoice = globalFunctions.getCustomerTodayInvoiceTotal(customer.getCustomerNo());
                    Double todayPayment = globalFunctions.getCustomerTodayPaymentTotal(customer.getCustomerNo());
                    Double previousBalance = customer.getBalance();

                    command.add(new byte[]{});
                    command.add(("Balance Info\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Previous Balance GBP: *" + String.format(formatTypePrice, previousBalance) + "\n").getBytes());
                    command.add(("Today Invoice GBP   : *" + String.format(formatTypePrice, todayInvoice) + "\n").getBytes());
                    command.add(("").getBytes());
                    command.add(("Total Balance GBP   : *" + String.format(formatTypePrice, (previousBalance + todayInvoice)) + "\n").getBytes());
                    if (todayPayment > 0) {
                        command.add(("Payment GBP         : *" + String.format(formatTypePrice, (todayPayment)) + "\n").getBytes());
                    }
                    command.add(("").getBytes());
                    command.add(("New Balance GBP     : *" + String.format(formatTypePrice, (previousBalance + todayInvoice - todayPayment)) + "\n").getBytes());
                    command.add(("").getBytes());
                }

                command.add(("User : " + header.getSalesPersonCode() + "\n").getBytes());
                // As on every receipt, the phone comes from the logged-in user, while the user
                // line shows the document's salesperson code.
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());
                command.add(new byte[]{});
                command.add(("Thank you for shopping ... \n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, header);
    }

    /**
     * Order receipt variant that hides per-line prices: each line shows its name followed by
     * quantity and unit only. Discount, net, VAT, total and balance still print, so amounts appear
     * only at order level. The header is passed on, so success marks the order printed.
     */
    public boolean printOrderReceiptInvisiblePrice(Context context, String portName, String portSettings, int model, SalesHeader order, ArrayList<SalesLine> lines, String printDate, Bitmap logo, int paperSize){
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;
        Company company;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                // The company record drives bank details and freezer degrees, as in
                // printOrderReceipt. No system setup is read, so the single-line design flag plays
                // no part here.
                company = globalVariables.getCompanyDatabaseController().readData(database);

                command.add(new byte[]{});
                if (logo != null) {
                    StarBitmap starbitmap = new StarBitmap(logo,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                if(company.getVisibleBankInfo()) {
                    command.add(("").getBytes());
                    command.add(new byte[]{});
                    command.add(("Bank Information\n").getBytes());
                    command.add(new byte[]{});
                    command.add((companyInfo.getBankName().toUpperCase() + "\n").getBytes());
                    command.add(("Sort Code: " + companyInfo.getBankSortCode() + "\n").getBytes());
                    command.add(("Account No.: " + companyInfo.getBankAccountNo() + "\n").getBytes());
                    command.add(new byte[]{});
                }

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" ORDER RECEIPT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Order No     : " + order.getDocumentNo() + "\n").getBytes());
                command.add(("Date         : " + order.getOrderDate() + "\n").getBytes());
                command.add(("Customer     : " + order.getSellToCustomerNo() + "\n").getBytes());
                command.add(("Order Note   : " + order.getComment() + "\n").getBytes());
                command.add(("Date         : " + printDate + "\n").getBytes());

                if (company.getEnableFreezerDegree()) {
                    command.add(("Starting Degree : " + extensionFunctions.strPercent(order.getStartingDegree().doubleValue())+"\n").getBytes());
                    command.add(("Ending Degree   : " + extensionFunctions.strPercent(order.getEndingDegree().doubleValue())+"\n").getBytes());
                }

                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, order.getSellToCustomerNo());

                String address = customer.getShipToAddress().toString();
                String postCode = customer.getShipToPostCode().toString();
                if(address.equals("") && postCode.equals("")){

                }else {
                    command.add(("").getBytes());
                    command.add(new byte[]{});
                    command.add(("Delivery To\n").getBytes());
                    command.add(new byte[]{});
                    if(!address.equals("")) {
                        command.add(("Address   : " + address + "\n").getBytes());
                    }
                    if(!postCode.equals("")) {
                        command.add(("Post Code : " + postCode + "\n").getBytes());
                    }
                }

                double totalAmountInclVat = 0;
                double totalAmountExclVat = 0;
                double totalDiscountAmount = 0;

                command.add(("").getBytes());
                command.add(("Description").getBytes());
                command.add(new byte[]{});
                command.add(("Quantity\n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                // Unlike the priced receipt, this loop has no quantity filter. Every line is
                // printed, and every line, including those with zero or negative quantity, feeds
                // the totals. Example: a line of 10.00 inclusive with quantity 2 and one of minus
                // 4.00 with quantity minus 1 give an inclusive total of 6.00.
                for (SalesLine line : lines) {
                    command.add(new byte[]{});
                    command.add((line.getItemName()).getBytes());
                    command.add(new byte[]{});
                    command.add(((extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit())).getBytes());

                    totalAmountInclVat += line.getLineAmountInclVat();
                    totalAmountExclVat += line.getLineAmount();
                    totalDiscountAmount += line.getLineDiscount();
                }

                command.add(new byte[]{});
                command.add("".getBytes());

                // The discount rule matches the priced receipt: it applies only to type "Order"
                // with a positive summed discount.
                if(order.getDocumentType().equals("Order")) {
                    if (totalDiscountAmount > 0) {
                        command.add("Discount Amount ".getBytes());
                        command.add(new byte[]{});
                        command.add(("*" + String.format("", totalDiscountAmount) + "\n").getBytes());
                    }
                }

                command.add(new byte[]{});
                command.add("Net Total ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalAmountExclVat) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("VAT Total ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", (totalAmountInclVat - totalAmountExclVat)) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("Total GBP ".getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalAmountInclVat) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add(("").getBytes());
                if(customer.getShowBalanceInfo()) {
                    String formatTypePrice = "";

                    Double todayInvoice = globalFunctions.getCustomerTodayInvoiceTotal(customer.getCustomerNo());
                    Double todayPayment = globalFunctions.getCustomerTodayPaymentTotal(customer.getCustomerNo());
                    Double previousBalance = customer.getBalance();

                    command.add(new byte[]{});
                    command.add(("Balance Info\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Previous Balance GBP: *" + String.format(formatTypePrice, previousBalance) + "\n").getBytes());
                    command.add(("Today Invoice GBP   : *" + String.format(formatTypePrice, todayInvoice) + "\n").getBytes());
                    command.add(("").getBytes());
                    command.add(("Total Balance GBP   : *" + String.format(formatTypePrice, (previousBalance + todayInvoice)) + "\n").getBytes());
                    if (todayPayment > 0) {
                        command.add(("Payment GBP         : *" + String.format(formatTypePrice, (todayPayment)) + "\n").getBytes());
                    }
                    command.add(("").getBytes());
                    command.add(("New Balance GBP     : *" + String.format(formatTypePrice, (previousBalance + todayInvoice - todayPayment)) + "\n").getBytes());
                    command.add(("").getBytes());
                }

                command.add(("User : " + order.getSalesPersonCode() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());
                command.add(new byte[]{});
                command.add(("Thank you for shopping ... \n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, order);
    }

    /**
     * Reprints the last invoice for a customer. The header shows customer name, code and post
     * code, then each line follows with its amount excluding VAT. No totals or balance print, and
     * sendCommand gets a null header, so nothing is flagged as printed.
     */
    public boolean printLastInvoiceReceipt(Context context, String portName, String portSettings, int model, SalesHeader order, ArrayList<SalesLine> lines, String printDate, Bitmap bitmap, int paperSize) {
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;
        SystemSetup systemSetup;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                // The customer is resolved from the order's sell-to number for the name, code and
                // post code lines. Unlike the order receipt, no delivery block follows.
                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, order.getSellToCustomerNo());
                systemSetup = globalVariables.getSystemSetupDatabaseController().readData(database);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" LAST INVOICE \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Customer     : " + customer.getName() + "\n").getBytes());
                command.add(("Code         : " + customer.getCustomerNo() + "\n").getBytes());
                command.add(("Post Code    : " + customer.getPostCode() + "\n").getBytes());
                command.add(("Order No     : " + order.getDocumentNo() + "\n").getBytes());
                // split(" ")[0] keeps everything before the first space, so a date-time value
                // prints only its date part. A value with no space prints whole.
                command.add(("Date         : " + order.getOrderDate().split(" ")[0] + "\n").getBytes());

                command.add(("").getBytes());
                command.add(("Description").getBytes());
                command.add(new byte[]{});
                command.add(("Amount\n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                // All lines print regardless of quantity. Both layouts show getLineAmount, the
                // amount excluding VAT, and the two-line layout adds the unit price after the at
                // sign.
                if(systemSetup.getReceiptSingleLineDesign()){
                    for (SalesLine line : lines) {
                        command.add(new byte[]{});
                        command.add((line.getItemName()).getBytes());
                        command.add(new byte[]{});
                        command.add(("  " + extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit() + " *" + String.format("", line.getLineAmount()) + "\n").getBytes());
                    }
                }else{
                    for (SalesLine line : lines) {
                        command.add(new byte[]{});
                        command.add((line.getItemName() + "\n").getBytes());
                        command.add(("  " + extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit() + " @" + String.format("", line.getItemUnitPrice())).getBytes());
                        command.add(new byte[]{});
                        command.add(("*" + String.format("", line.getLineAmount()) + "\n").getBytes());
                    }
                }

                command.add(new byte[]{});
                command.add("".getBytes());
                command.add(("User : " + order.getSalesPersonCode() + "\n\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());
                command.add(new byte[]{});
                command.add(("Thank you for shopping ... \n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, null);
    }

    /**
     * Prints a customer mini statement from balance history entries. Each entry becomes one row
     * with date, document number, type and document amount. A closing balance is built from
     * remaining amounts. histories must hold at least one entry, because the footer reads the
     * salesperson from the first.
     */
    public boolean printMiniStatementReceipt(Context context, String portName, String portSettings, int model, ArrayList<BalanceHistory> histories, String printDate, String customerNo, Bitmap bitmap, int paperSize) {
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                // Customer details come from the customerNo argument, not from the history
                // entries, so the caller must pass matching values.
                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, customerNo);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" MINI STATEMENT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Customer     : " + customer.getName() + "\n").getBytes());
                command.add(("Code         : " + customer.getCustomerNo() + "\n").getBytes());
                command.add(("Post Code    : " + customer.getPostCode() + "\n").getBytes());
                command.add(("Date         : " + printDate + "\n").getBytes());

                command.add(("").getBytes());
                command.add(("Date          Description").getBytes());
                command.add(new byte[]{});
                command.add(("Amount\n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());


                // The balance sums remaining amounts, not the document amounts shown in the rows.
                // Example: an invoice of 50 with 50 remaining and a payment of 30 with 0 remaining
                // show rows of 50 and 30 and a balance of 50.
                Double totalRemainingAmount = 0.0;
                for (BalanceHistory history : histories) {
                    String docType = history.getDocumentType();

                    command.add(new byte[]{});
                    // The date is cut at its first space as in printLastInvoiceReceipt, and the
                    // document type prints as stored.
                    command.add(((history.getDocumentDate().split(" ")[0])+"  " +history.getDocumentNo() + " " +docType).getBytes());
                    command.add(new byte[]{});
                    command.add(("*" + String.format("", history.getDocumentAmount()) + "\n").getBytes());

                    totalRemainingAmount += history.getRemainingAmount();
                }

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add("BALANCE GBP: ".getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalRemainingAmount) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add(("").getBytes());
                // histories.get(0) throws IndexOutOfBoundsException on an empty list, so callers
                // must pass at least one entry. The salesperson on the first entry is shown for
                // the whole statement.
                command.add(("User : " + histories.get(0).getSalesPersonCode() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());

                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, null);
    }

    /**
     * Prints a list of documents waiting to be sent. Each row holds the document number, customer
     * name and an amount from the sales line controller, followed by a grand total. The first
     * order supplies the title's document type and the footer's salesperson, so orders must be
     * non-empty.
     */
    public boolean printOrderToSendReceipt(Context context, String portName, String portSettings, int model, ArrayList<SalesHeader> orders, String printDate, Bitmap bitmap, int paperSize) {
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;

        switch (model) {
            case 0:
                // An empty orders list throws IndexOutOfBoundsException here, before any content
                // is built or the port is opened.
                SalesHeader header = orders.get(0);
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                Double totalDocumentAmount = 0.0;

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                command.add(("").getBytes());
                command.add(new byte[]{});
                // The title is the first document's type upper-cased plus " TO SEND". Example:
                // type "Order" prints ORDER TO SEND.
                command.add((header.getDocumentType().toUpperCase() + " TO SEND \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Report Date  : " + printDate + "\n").getBytes());
                command.add(("").getBytes());
                command.add(("Description").getBytes());
                command.add(new byte[]{});
                command.add(("Total\n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                for (SalesHeader order : orders) {
                    Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, order.getSellToCustomerNo());
                    // Each document's amount is whatever the sales line controller's
                    // getOrderAmount returns for its document number, not a header field. Example:
                    // amounts of 20 and 35 give a total of 55.
                    Double documentAmount = globalVariables.getSalesLineDatabaseController().getOrderAmount(database, order.getDocumentNo());

                    command.add(new byte[]{});
                    command.add((order.getDocumentNo() + " - " + customer.getName()).getBytes());
                    command.add(new byte[]{});
                    command.add(("*" + String.format("", documentAmount) + "\n").getBytes());

                    totalDocumentAmount += documentAmount;
                }

                command.add(new byte[]{});
                command.add("".getBytes());

                command.add(("Total GBP: ").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalDocumentAmount) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add("".getBytes());
                command.add(("User : " + header.getSalesPersonCode() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, null);
    }

    /**
     * Prints a collection receipt for one customer payment. The cheque fields decide the layout,
     * the balance block follows the customer flag, and the footer names the passed user and ends
     * with a signature line. No header is passed, so nothing is flagged after printing.
     */
    public boolean printPaymentReceipt(Context context, String portName, String portSettings, int model, Double amount, String printDate, String customerNo, String paymentType, User user, Bitmap bitmap, int paperSize, String chequeNo, String chequeDate, String paymentDate) {
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, customerNo);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" COLLECTION RECEIPT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Customer     : " + customer.getName() + "\n").getBytes());
                command.add(("Code         : " + customer.getCustomerNo() + "\n").getBytes());
                command.add(("Post Code    : " + customer.getPostCode() + "\n").getBytes());
                command.add(("Date         : " + printDate + "\n").getBytes());

                command.add(("").getBytes());
                // The cheque layout is used when either chequeNo or chequeDate is non-empty, and
                // both must be non-null because equals is called on them. In that layout the
                // cheque date prints on its own line after the payment date. Every date printed
                // here passes through changeDateFormatForApp.
                if (chequeNo.equals("") && chequeDate.equals("")) {
                    command.add(("Collection Type : " + paymentType.toUpperCase() + "\n").getBytes());
                    command.add(("Payment Date    : " + extensionFunctions.changeDateFormatForApp(paymentDate) + "\n\n").getBytes());
                    command.add(new byte[]{});
                } else {
                    command.add(("Collection Type : " + paymentType.toUpperCase() + "\n").getBytes());
                    command.add(("Cheque No       : " + chequeNo + "\n").getBytes());
                    command.add(("Payment Date    : " + extensionFunctions.changeDateFormatForApp(paymentDate) + "\n").getBytes());
                    command.add(("" + extensionFunctions.changeDateFormatForApp(chequeDate) + "\n\n").getBytes());
                    command.add(new byte[]{});
                }
                command.add(("").getBytes());

                command.add(new byte[]{});
                command.add(("Amount GBP").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                // The amount is the Double passed in; it is printed but not added to the balance
                // figures below, which come from GlobalFunctions.
                command.add(("*" + String.format("", amount) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add(("").getBytes());
                if (customer.getShowBalanceInfo()) {
                    String formatTypePrice = "";

                    Double todayInvoice = globalFunctions.getCustomerTodayInvoiceTotal(customer.getCustomerNo());
                    Double todayPayment = globalFunctions.getCustomerTodayPaymentTotal(customer.getCustomerNo());
                    Double previousBalance = customer.getBalance();

                    command.add(new byte[]{});
                    command.add(("Balance Info\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Previous Balance GBP: *" + String.format(formatTypePrice, previousBalance) + "\n").getBytes());
                    command.add(("Today Invoice GBP   : *" + String.format(formatTypePrice, todayInvoice) + "\n").getBytes());
                    command.add(("").getBytes());
                    command.add(("Total Balance GBP   : *" + String.format(formatTypePrice, (previousBalance + todayInvoice)) + "\n").getBytes());
                    if (todayPayment > 0) {
                        command.add(("Payment GBP         : *" + String.format(formatTypePrice, (todayPayment)) + "\n").getBytes());
                    }
                    command.add(("").getBytes());
                    command.add(("New Balance GBP     : *" + String.format(formatTypePrice, (previousBalance + todayInvoice - todayPayment)) + "\n").getBytes());
                    command.add(("").getBytes());
                }

                command.add(new byte[]{});
                // user is the passed User and its name prints here. The phone on the next line
                // still comes from dbHelper's current user.
                command.add(("User : " + user.getName() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n").getBytes());
                command.add(("Signature : \n\n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, null);
    }

    /**
     * Prints a collection report over a date range. Each payment becomes one row with customer
     * name, payment type and amount, followed by cash, cheque and overall totals. fromTo and
     * toDate are printed as given and do not filter payments; the list arrives already chosen.
     */
    public boolean printCollectionReportReceipt(Context context, String portName, String portSettings, int model, String printDate, String fromTo, String toDate,  ArrayList<Payment> payments, User user, Bitmap bitmap, int paperSize) {
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }

                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" COLLECTION RECEIPT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Report Date    : " + printDate + "\n").getBytes());
                command.add(("From-To Date   : " + fromTo + " - " + toDate + "\n").getBytes());
                command.add(("").getBytes());
                command.add("Customer Name - Type".getBytes());
                command.add(new byte[]{});
                command.add("Total\n".getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                double cashTotal = 0.0;
                double chequeTotal = 0.0;

                for (Payment payment : payments) {
                    // Each payment triggers one customer lookup by its customer number, and only
                    // the name is used.
                    Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, payment.getCustomerNo());

                    command.add(new byte[]{});
                    command.add((customer.getName() + " - " + payment.getPaymentType()).getBytes());
                    command.add(new byte[]{});
                    command.add(("*" + String.format("", payment.getDocumentAmount()) + "\n").getBytes());

                    // The split uses an exact, case-sensitive match on "CASH", and every other
                    // type goes to the cheque total, including lower-case "cash". Example: CASH
                    // 20, CHEQUE 50 and cash 5 give cash 20, cheque 55 and total 75.
                    if (payment.getPaymentType().equals("CASH")) {
                        cashTotal += payment.getDocumentAmount();
                    } else {
                        chequeTotal += payment.getDocumentAmount();
                    }
                }

                command.add(new byte[]{});
                command.add("\n".getBytes());

                command.add("".getBytes());
                command.add("Cash Total: ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", cashTotal) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("Cheque Total: ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", chequeTotal) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("Total: ".getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                // The overall total is the sum of the two buckets, so it equals the sum of all
                // payment amounts in the list.
                command.add(("*" + String.format("", (cashTotal + chequeTotal)) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add(("").getBytes());

                command.add(new byte[]{});
                command.add(("User : " + user.getName() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n").getBytes());
                command.add(("Signature : \n\n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, null);
    }

    /**
     * Same layout and totals as printCollectionReportReceipt but without the date range line. Only
     * the report date appears in the header.
     */
    public boolean printCollectionReportReceiptOrderCartAllPayment(Context context, String portName, String portSettings, int model, String printDate, ArrayList<Payment> payments, User user, Bitmap bitmap, int paperSize) {
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }

                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" COLLECTION RECEIPT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Report Date    : " + printDate + "\n").getBytes());
                command.add(("").getBytes());
                command.add("Customer Name - Type".getBytes());
                command.add(new byte[]{});
                command.add("Total\n".getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                double cashTotal = 0.0;
                double chequeTotal = 0.0;

                for (Payment payment : payments) {
                    Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, payment.getCustomerNo());

                    command.add(new byte[]{});
                    command.add((customer.getName() + " - " + payment.getPaymentType()).getBytes());
                    command.add(new byte[]{});
                    command.add(("*" + String.format("", payment.getDocumentAmount()) + "\n").getBytes());

                    // Uses the same case-sensitive "CASH" split as the date-range report. Any
                    // other type string counts as cheque.
                    if (payment.getPaymentType().equals("CASH")) {
                        cashTotal += payment.getDocumentAmount();
                    } else {
                        chequeTotal += payment.getDocumentAmount();
                    }
                }

                command.add(new byte[]{});
                command.add("\n".getBytes());

                command.add("".getBytes());
                command.add("Cash Total: ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", cashTotal) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("Cheque Total: ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", chequeTotal) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("Total: ".getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(("*" + String.format("", (cashTotal + chequeTotal)) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add(("").getBytes());

                command.add(new byte[]{});
                command.add(("User : " + user.getName() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n").getBytes());
                command.add(("Signature : \n\n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, null);
    }

    /**
     * Prints a priced invoice. Compared with printOrderReceipt, it adds the AWRS number when set
     * and prints customer name, code and post code instead of order details. It ends with CASH,
     * NAME, CARD and SIGN labels. The header is passed on, so success marks it printed.
     */
    public boolean printHotSalesReceipt(Context context, String portName, String portSettings, int model, SalesHeader header, ArrayList<SalesLine> lines, String printDate, Bitmap bitmap, int paperSize){
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;
        SystemSetup systemSetup;

        switch (model) {
            case 0:
                // documentType is read once up front and drives the discount condition after the
                // lines.
                String documentType = header.getDocumentType();
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, header.getSellToCustomerNo());
                systemSetup = globalVariables.getSystemSetupDatabaseController().readData(database);
                Company company = globalVariables.getCompanyDatabaseController().readData(database);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());
                // The AWRS line prints only when the stored number is non-empty. The value must be
                // non-null, because equals is called on it.
                if(!companyInfo.getAWRSNumber().equals("")) {
                    command.add(("AWRS Number: " + companyInfo.getAWRSNumber() + "\n").getBytes());
                }

                if(company.getVisibleBankInfo()) {
                    command.add(("").getBytes());
                    command.add(new byte[]{});
                    command.add(("Bank Information\n").getBytes());
                    command.add(new byte[]{});
                    command.add((companyInfo.getBankName().toUpperCase() + "\n").getBytes());
                    command.add(("Sort Code: " + companyInfo.getBankSortCode() + "\n").getBytes());
                    command.add(("Account No.: " + companyInfo.getBankAccountNo() + "\n").getBytes());
                    command.add(new byte[]{});
                }

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" INVOICE \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Customer        : " + customer.getName() + "\n").getBytes());
                command.add(("Code            : " + customer.getCustomerNo() + "\n").getBytes());
                command.add(("Post Code       : " + customer.getPostCode() + "\n").getBytes());
                command.add(("Invo. No        : " + header.getDocumentNo() + "\n").getBytes());
                command.add(("Date            : " + printDate + "\n").getBytes());

                if (company.getEnableFreezerDegree()) {
                    command.add(("Starting Degree : " + extensionFunctions.strPercent(header.getStartingDegree().doubleValue())+"\n").getBytes());
                    command.add(("Ending Degree   : " + extensionFunctions.strPercent(header.getEndingDegree().doubleValue())+"\n").getBytes());
                }

                // The same customer is fetched again under a second variable. This copy supplies
                // the delivery address and the balance block, while customer above supplies the
                // header lines.
                Customer shipingAddress = globalVariables.getCustomerDatabaseController().getCustomer(database, header.getSellToCustomerNo());

                String address = shipingAddress.getShipToAddress().toString();
                String postCode = shipingAddress.getShipToPostCode().toString();
                if(address.equals("") && postCode.equals("")){

                }else {
                    command.add(("").getBytes());
                    command.add(new byte[]{});
                    command.add(("Delivery To\n").getBytes());
                    command.add(new byte[]{});
                    if(!address.equals("")) {
                        command.add(("Address   : " + address + "\n").getBytes());
                    }
                    if(!postCode.equals("")) {
                        command.add(("Post Code : " + postCode + "\n").getBytes());
                    }
                }

                double totalAmountInclVat = 0;
                double totalAmountExclVat = 0;
                double totalDiscountAmount = 0;

                command.add(("").getBytes());
                command.add(("Description").getBytes());
                command.add(new byte[]{});
                command.add(("Amount\n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                // Filtering and totals match printOrderReceipt: only positive-quantity lines print
                // and count, and VAT is later derived as inclusive minus exclusive.
                if(systemSetup.getReceiptSingleLineDesign()){
                    for (SalesLine line : lines) {
                        if(line.getQuantity() > 0){
                            command.add(new byte[]{});
                            command.add((line.getItemName()).getBytes());
                            command.add(new byte[]{});
                            command.add(("  " + extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit() + " *" + String.format("", line.getLineAmountInclVat()) + "\n").getBytes());

                            totalAmountInclVat += line.getLineAmountInclVat();
                            totalAmountExclVat += line.getLineAmount();
                            totalDiscountAmount += line.getLineDiscount();
                        }
                    }
                }else{
                    for (SalesLine line : lines) {
                        if(line.getQuantity() > 0){
                            command.add(new byte[]{});
                            command.add((line.getItemName() + "\n").getBytes());
                            command.add(("  " + extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit() + " @" + String.format("", line.getItemUnitPrice())).getBytes());
                            command.add(new byte[]{});
                            command.add(("*" + String.format("", line.getLineAmountInclVat()) + "\n").getBytes());

                            totalAmountInclVat += line.getLineAmountInclVat();
                            totalAmountExclVat += line.getLineAmount();
                            totalDiscountAmount += line.getLineDiscount();
                        }
                    }
                }

                command.add(new byte[]{});
                command.add("".getBytes());

                // Discount prints only for type "Order" with a positive summed discount, using the
                // type read at the start.
                if(documentType.equals("Order")) {
                    if (totalDiscountAmount > 0) {
                        command.add("Discount Amount ".getBytes());
                        command.add(new byte[]{});
                        command.add(("*" + String.format("", totalDiscountAmount) + "\n").getBytes());
                    }
                }

                command.add(new byte[]{});
                command.add("Net Total ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalAmountExclVat) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("VAT Total ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", (totalAmountInclVat - totalAmountExclVat)) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("Total GBP ".getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalAmountInclVat) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add(("").getBytes());

                // The balance block uses shipingAddress, which holds the same customer as customer
                // above, so the flag and figures are that customer's.
                if(shipingAddress.getShowBalanceInfo()) {
                    String formatTypePrice = "";

                    Double todayInvoice = globalFunctions.getCustomerTodayInvoiceTotal(shipingAddress.getCustomerNo());
                    Double todayPayment = globalFunctions.getCustomerTodayPaymentTotal(shipingAddress.getCustomerNo());
                    Double previousBalance = shipingAddress.getBalance();

                    command.add(new byte[]{});
                    command.add(("Balance Info\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Previous Balance GBP: *" + String.format(formatTypePrice, previousBalance) + "\n").getBytes());
                    command.add(("Today Invoice GBP   : *" + String.format(formatTypePrice, todayInvoice) + "\n").getBytes());
                    command.add(("").getBytes());
                    command.add(("Total Balance GBP   : *" + String.format(formatTypePrice, (previousBalance + todayInvoice)) + "\n").getBytes());
                    if (todayPayment > 0) {
                        command.add(("Payment GBP         : *" + String.format(formatTypePrice, (todayPayment)) + "\n").getBytes());
                    }
                    command.add(("").getBytes());
                    command.add(("New Balance GBP     : *" + String.format(formatTypePrice, (previousBalance + todayInvoice - todayPayment)) + "\n").getBytes());
                    command.add(("").getBytes());
                }

                command.add(("User : " + header.getSalesPersonCode() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n").getBytes());
                command.add(("").getBytes());
                command.add(new byte[]{});
                // The labels are paired side by side, CASH with NAME and CARD with SIGN. Trailing
                // spaces and blank lines follow each pair.
                command.add("CASH: ".getBytes());
                command.add(new byte[]{});
                command.add("NAME:            \n\n".getBytes());
                command.add(new byte[]{});
                command.add("CARD: ".getBytes());
                command.add(new byte[]{});
                command.add("SIGN:            \n\n".getBytes());
                command.add(("").getBytes());
                command.add(new byte[]{});

                command.add(("Thank you for shopping ... \n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, header);
    }

    /**
     * Prints a return receipt for hot sales. It shows the customer header, quantity-only lines and
     * a total of VAT-inclusive amounts. An optional total line, the balance block and the labelled
     * fields follow. Two lookups by the same customer number feed the header and the balance
     * block, and the header is passed on so success marks it printed.
     */
    public boolean printHotSalesCreditMemoReceipt(Context context, String portName, String portSettings, int model, SalesHeader header, ArrayList<SalesLine> lines, String printDate, Bitmap bitmap, int paperSize){
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;
        SystemSetup systemSetup;

        switch (model) {
            case 0:
                String documentType = header.getDocumentType();
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, header.getSellToCustomerNo());
                systemSetup = globalVariables.getSystemSetupDatabaseController().readData(database);
                Customer shipingAddress = globalVariables.getCustomerDatabaseController().getCustomer(database, header.getSellToCustomerNo());

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" RETURN RECEIPT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Customer     : " + customer.getName() + "\n").getBytes());
                command.add(("Code         : " + customer.getCustomerNo() + "\n").getBytes());
                command.add(("Post Code    : " + customer.getPostCode() + "\n").getBytes());
                command.add(("Doc. No      : " + header.getDocumentNo() + "\n").getBytes());
                command.add(("Date         : " + printDate + "\n").getBytes());

                command.add(("").getBytes());

                double totalAmount = 0;
                command.add(("Description").getBytes());
                command.add(new byte[]{});
                command.add(("Quantity\n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                // Only lines with quantity above zero print and count. totalAmount sums their
                // VAT-inclusive amounts; for example, 12.00 and 6.00 give 18.00.
                for (SalesLine line : lines) {
                    if(line.getQuantity() > 0) {
                        command.add(new byte[]{});
                        command.add(line.getItemName().getBytes());
                        command.add(new byte[]{});
                        command.add((extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit()).getBytes());
                        totalAmount += line.getLineAmountInclVat();
                    }
                }

                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(("Discount Amount ").getBytes());
                command.add(new byte[]{});
                // The total is printed with a minus after the asterisk here, while the optional
                // total line below shows it unsigned.
                command.add(("*-" + String.format("", totalAmount) + "\n").getBytes());

                command.add(new byte[]{});
                // This line depends on the same system setup flag as in printCreditMemoReceipt.
                if(systemSetup.getTotalAmountOnReturnReceipt()) {
                    command.add("Total GBP ".getBytes());
                    command.add(new byte[]{});
                    command.add(new byte[]{});
                    command.add(new byte[]{});
                    command.add(("*" + String.format("", totalAmount) + "\n").getBytes());
                    command.add(new byte[]{});
                    command.add(new byte[]{});
                    command.add(new byte[]{});
                }

                command.add(("").getBytes());

                // The balance figures use the second customer lookup, which holds the same
                // customer number as the header.
                if(shipingAddress.getShowBalanceInfo()) {
                    String formatTypePrice = "";

                    Double todayInvoice = globalFunctions.getCustomerTodayInvoiceTotal(shipingAddress.getCustomerNo());
                    Double todayPayment = globalFunctions.getCustomerTodayPaymentTotal(shipingAddress.getCustomerNo());
                    Double previousBalance = shipingAddress.getBalance();

                    command.add(new byte[]{});
                    command.add(("Balance Info\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Previous Balance GBP: *" + String.format(formatTypePrice, previousBalance) + "\n").getBytes());
                    command.add(("Today Invoice GBP   : *" + String.format(formatTypePrice, todayInvoice) + "\n").getBytes());
                    command.add(("").getBytes());
                    command.add(("Total Balance GBP   : *" + String.format(formatTypePrice, (previousBalance + todayInvoice)) + "\n").getBytes());
                    if (todayPayment > 0) {
                        command.add(("Payment GBP         : *" + String.format(formatTypePrice, (todayPayment)) + "\n").getBytes());
                    }
                    command.add(("").getBytes());
                    command.add(("New Balance GBP     : *" + String.format(formatTypePrice, (previousBalance + todayInvoice - todayPayment)) + "\n").getBytes());
                    command.add(("").getBytes());
                }

                command.add(("User : " + header.getSalesPersonCode() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add("CASH: ".getBytes());
                command.add(new byte[]{});
                command.add("NAME:            \n\n".getBytes());
                command.add(new byte[]{});
                command.add("CARD: ".getBytes());
                command.add(new byte[]{});
                command.add("SIGN:            \n\n".getBytes());
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Thank you for shopping ... \n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, header);
    }

    /**
     * Invoice variant that hides per-line amounts. Each positive-quantity line shows its name,
     * quantity and unit, but net, VAT and total still print from the same sums. The remaining
     * blocks follow printHotSalesReceipt, including AWRS, bank, freezer, delivery and balance.
     */
    public boolean printHotSalesReceiptInvisiblePrice(Context context, String portName, String portSettings, int model, SalesHeader header, ArrayList<SalesLine> lines, String printDate, Bitmap bitmap, int paperSize){
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;
        SystemSetup systemSetup;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                Customer customer = globalVariables.getCustomerDatabaseController().getCustomer(database, header.getSellToCustomerNo());
                systemSetup = globalVariables.getSystemSetupDatabaseController().readData(database);
                Company company = globalVariables.getCompanyDatabaseController().readData(database);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }

                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());
                if(!companyInfo.getAWRSNumber().equals("")) {
                    command.add(("AWRS Number: " + companyInfo.getAWRSNumber() + "\n").getBytes());
                }

                if(company.getVisibleBankInfo()) {
                    command.add(("").getBytes());
                    command.add(new byte[]{});
                    command.add(("Bank Information\n").getBytes());
                    command.add(new byte[]{});
                    command.add((companyInfo.getBankName().toUpperCase() + "\n").getBytes());
                    command.add(("Sort Code: " + companyInfo.getBankSortCode() + "\n").getBytes());
                    command.add(("Account No.: " + companyInfo.getBankAccountNo() + "\n").getBytes());
                    command.add(new byte[]{});
                }

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" INVOICE \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Customer     : " + customer.getName() + "\n").getBytes());
                command.add(("Code         : " + customer.getCustomerNo() + "\n").getBytes());
                command.add(("Post Code    : " + customer.getPostCode() + "\n").getBytes());
                command.add(("Invo. No     : " + header.getDocumentNo() + "\n").getBytes());
                command.add(("Date         : " + printDate + "\n").getBytes());

                if (company.getEnableFreezerDegree()) {
                    command.add(("Starting Degree : " + extensionFunctions.strPercent(header.getStartingDegree().doubleValue())+"\n").getBytes());
                    command.add(("Ending Degree   : " + extensionFunctions.strPercent(header.getEndingDegree().doubleValue())+"\n").getBytes());
                }

                Customer shipingAddress = globalVariables.getCustomerDatabaseController().getCustomer(database, header.getSellToCustomerNo());

                String address = shipingAddress.getShipToAddress().toString();
                String postCode = shipingAddress.getShipToPostCode().toString();
                if(address.equals("") && postCode.equals("")){

                }else {
                    command.add(("").getBytes());
                    command.add(new byte[]{});
                    command.add(("Delivery To\n").getBytes());
                    command.add(new byte[]{});
                    if(!address.equals("")) {
                        command.add(("Address   : " + address + "\n").getBytes());
                    }
                    if(!postCode.equals("")) {
                        command.add(("Post Code : " + postCode + "\n").getBytes());
                    }
                }

                double totalAmountInclVat = 0;
                double totalAmountExclVat = 0;
                double totalDiscountAmount = 0;

                command.add(("").getBytes());
                command.add(("Description \n").getBytes());
                command.add(new byte[]{});
                command.add("".getBytes());

                // The single-line design puts quantity after the name. The other design puts the
                // quantity on the next line, indented, followed by an entry ending in a newline.
                // Both skip quantity of zero or below and still build all three totals.
                if(systemSetup.getReceiptSingleLineDesign()){
                    for (SalesLine line : lines) {
                        if(line.getQuantity() > 0){
                            command.add(new byte[]{});
                            command.add((line.getItemName()).getBytes());
                            command.add(new byte[]{});
                            command.add((extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit() + "\n").getBytes());

                            totalAmountInclVat += line.getLineAmountInclVat();
                            totalAmountExclVat += line.getLineAmount();
                            totalDiscountAmount += line.getLineDiscount();
                        }
                    }
                }else{
                    for (SalesLine line : lines) {
                        if(line.getQuantity() > 0){
                            command.add(new byte[]{});
                            command.add((line.getItemName() + "\n").getBytes());
                            command.add(("  " + extensionFunctions.strQty(line.getQuantity()) + " " + line.getItemUnit()).getBytes());
                            command.add(new byte[]{});
                            command.add(("\n").getBytes());

                            totalAmountInclVat += line.getLineAmountInclVat();
                            totalAmountExclVat += line.getLineAmount();
                            totalDiscountAmount += line.getLineDiscount();
                        }
                    }
                }

                command.add(new byte[]{});
                command.add("".getBytes());

                // The discount condition reads the type straight from the header, matching the
                // rule used on the priced invoice.
                if(header.getDocumentType().equals("Order")) {
                    if (totalDiscountAmount > 0) {
                        command.add("Discount Amount ".getBytes());
                        command.add(new byte[]{});
                        command.add(("*" + String.format("", totalDiscountAmount) + "\n").getBytes());
                    }
                }

                command.add(new byte[]{});
                command.add("Net Total ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalAmountExclVat) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("VAT Total ".getBytes());
                command.add(new byte[]{});
                command.add(("*" + String.format("", (totalAmountInclVat - totalAmountExclVat)) + "\n").getBytes());

                command.add(new byte[]{});
                command.add("Total GBP ".getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(("*" + String.format("", totalAmountInclVat) + "\n").getBytes());
                command.add(new byte[]{});
                command.add(new byte[]{});
                command.add(new byte[]{});

                command.add(("").getBytes());

                if(shipingAddress.getShowBalanceInfo()) {
                    String formatTypePrice = "";

                    Double todayInvoice = globalFunctions.getCustomerTodayInvoiceTotal(shipingAddress.getCustomerNo());
                    Double todayPayment = globalFunctions.getCustomerTodayPaymentTotal(shipingAddress.getCustomerNo());
                    Double previousBalance = shipingAddress.getBalance();

                    command.add(new byte[]{});
                    command.add(("Balance Info\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Previous Balance GBP: *" + String.format(formatTypePrice, previousBalance) + "\n").getBytes());
                    command.add(("Today Invoice GBP   : *" + String.format(formatTypePrice, todayInvoice) + "\n").getBytes());
                    command.add(("").getBytes());
                    command.add(("Total Balance GBP   : *" + String.format(formatTypePrice, (previousBalance + todayInvoice)) + "\n").getBytes());
                    if (todayPayment > 0) {
                        command.add(("Payment GBP         : *" + String.format(formatTypePrice, (todayPayment)) + "\n").getBytes());
                    }
                    command.add(("").getBytes());
                    command.add(("New Balance GBP     : *" + String.format(formatTypePrice, (previousBalance + todayInvoice - todayPayment)) + "\n").getBytes());
                    command.add(("").getBytes());
                }

                command.add(("User : " + header.getSalesPersonCode() + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add("CASH: ".getBytes());
                command.add(new byte[]{});
                command.add("NAME:            \n\n".getBytes());
                command.add(new byte[]{});
                command.add("CARD: ".getBytes());
                command.add(new byte[]{});
                command.add("SIGN:            \n\n".getBytes());
                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add(("Thank you for shopping ... \n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, header);
    }

    /**
     * Prints a stock transfer note with optional shelf and stock sections, followed by a list of
     * item units with their quantities per unit. The from location is fixed text, and the location
     * argument is the to location and also fills the user line. No header is passed, so nothing is
     * flagged as printed.
     */
    public boolean printTransferReceipt(Context context, String portName, String portSettings, int model, List<TransferLine> shelfLines, List<TransferLine> stockLines, ArrayList<ItemUnit> units, String location, String printDate, Bitmap bitmap, int paperSize) {
        ArrayList<byte[]> command = new ArrayList<>();
        CompanyInformation companyInfo;

        switch (model) {
            case 0:
                companyInfo = globalVariables.getCompanyInformationDatabaseController().readData(database);
                globalVariables.getSystemSetupDatabaseController().readData(database);

                command.add(new byte[]{});
                if (bitmap != null) {
                    StarBitmap starbitmap = new StarBitmap(bitmap,true,paperSize);

                    try {
                        command.add(starbitmap.getImageEscPosDataForPrinting(false, false));
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }

                command.add(new byte[]{});
                command.add((companyInfo.getName() + "\n").getBytes());
                command.add((companyInfo.getAddress() + "\n").getBytes());
                command.add(("" + companyInfo.getPhone() + "\n").getBytes());

                command.add(("").getBytes());
                command.add(new byte[]{});
                command.add((" TRANSFER RECEIPT \n").getBytes());
                command.add(new byte[]{});
                command.add(("").getBytes());
                command.add(new byte[]{});

                command.add(("From Location : FOOD\n").getBytes());
                command.add(("To Location   : " + location + "\n").getBytes());

                command.add(("Date          : " + printDate + "\n").getBytes());

                command.add(("").getBytes());
                // A section heading appears whenever its list is non-empty, even if every line has
                // zero quantity and nothing is listed under it.
                if (shelfLines.size() > 0) {
                    command.add(new byte[]{});
                    command.add(("SHELF \n\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Description").getBytes());
                    command.add(new byte[]{});
                    command.add(("Quantity\n").getBytes());
                    command.add(new byte[]{});
                    command.add("".getBytes());

                    for (TransferLine line : shelfLines) {
                        // Only lines with a positive shelf quantity print. Each one looks up its
                        // item to add the unit size in parentheses. Example: name Rice, unit size
                        // 5kg, quantity 3 and unit BOX print Rice(5kg), then the strQty form of 3
                        // and BOX.
                        if (line.getShelfQuantity() > 0) {
                            Item item = globalVariables.getItemDatabaseController().getItem(line.getItemNo(), database);
                            command.add(new byte[]{});
                            command.add((line.getItemName() + "(" + item.getUnitSize() + ")").getBytes());
                            command.add(new byte[]{});
                            command.add((extensionFunctions.strQty(line.getShelfQuantity()) + " " + line.getLineUnit() + "\n").getBytes());
                        }
                    }
                    command.add(new byte[]{});
                    command.add("".getBytes());
                }

                if (stockLines.size() > 0) {
                    command.add(new byte[]{});
                    command.add(("STOCK \n\n").getBytes());
                    command.add(new byte[]{});
                    command.add(("Description").getBytes());
                    command.add(new byte[]{});
                    command.add(("Quantity\n").getBytes());
                    command.add(new byte[]{});
                    command.add("".getBytes());

                    // Works like the shelf section but filters and prints by stock quantity, so a
                    // line passed in both lists can appear twice with different quantities.
                    for (TransferLine line : stockLines) {
                        if (line.getStockQuantity() > 0) {
                            Item item = globalVariables.getItemDatabaseController().getItem(line.getItemNo(), database);
                            command.add(new byte[]{});
                            command.add((line.getItemName() + "(" + item.getUnitSize() + ")").getBytes());
                            command.add(new byte[]{});
                            command.add((extensionFunctions.strQty(line.getStockQuantity()) + " " + line.getLineUnit() + "\n").getBytes());
                        }
                    }
                    command.add(new byte[]{});
                    command.add("".getBytes());
                }

                // Each unit prints as its unit code, a dash, and its quantity per unit through
                // strQty. An empty list adds nothing here.
                if(units.size() > 0) {
                    for (ItemUnit unit : units) {
                        command.add((unit.getUnit() + " - " + extensionFunctions.strQty(unit.getQtyPerUnit()) + "\n").getBytes());
                    }

                    command.add(("").getBytes());
                }

                command.add(new byte[]{});
                // The user line prints the location argument, not a user name. The phone still
                // comes from the logged-in user.
                command.add(("User : " + location + "\n").getBytes());
                command.add(("Phone : " + dbHelper.getCurrentUser().getPhone() + "\n\n").getBytes());
                command.add(new byte[]{});
                command.add(("Thank you for shopping ... \n\n").getBytes());
                command.add(("\n\n\n").getBytes());
                break;
        }

        return sendCommand(context, portName, portSettings, command, null);
    }

    /**
     * Sends the joined bytes to the printer and reports the outcome to the user. The steps run in
     * order: check Bluetooth, open the port, pause briefly, begin a checked block, write, then end
     * the checked block and inspect status. The method returns true only when all steps pass; each
     * StarIOPortException shows a dialog with the error sound and returns false.
     */
    private boolean sendCommand(Context context, String portName, String portSettings, ArrayList<byte[]> byteList, SalesHeader header) {
        StarIOPort port = null;
        boolean result = false;
        try {
            // Bluetooth Adapter
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // With Bluetooth off, the port is never opened: a dialog and the error sound are shown
            // and false is returned. The finally block then sees result false and port null, so
            // nothing is released.
            if (btAdapter.isEnabled() == false) {
                AlertDialog dialog = new AlertDialog.Builder(context,R.style.AlertDialogTheme).create();
                TextView titleView = new TextView(context);
                titleView.setText("\nFail To Open Port");
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(Color.BLACK);
                dialog.setView(titleView);
                dialog.setCancelable(true);
                dialog.show();

                new MyMediaPlayer().play(context, R.raw.error);
                return false;
            }

            // Opens the port with a 1000 ms timeout. If opening throws, port stays null and the
            // catch shows the "Fail To Open Port" dialog.
            port = StarIOPort.getPort(portName, portSettings, 1000, context);

            try {
                // A short pause follows opening, before the status query. An interrupt during the
                // pause is only logged, and printing proceeds.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d("StarPrinter-sendCommand", e.getMessage());
            }

            // beginCheckedBlock returns the printer status before anything is written. An offline
            // printer raises a toast and then an exception, so the catch also shows a dialog and
            // no bytes are sent.
            StarPrinterStatus status = port.beginCheckedBlock();

            if (true == status.offline) {
                Toast.makeText(context, "Printer is offline.", Toast.LENGTH_SHORT).show();
                throw new StarIOPortException("A printer is offline");
            }

            // The whole receipt goes out in one writePort call, from offset 0 to the full buffer
            // length.
            byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);
            port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);

            // endCheckedBlock waits for the printer to finish, and may take up to 10000 ms before
            // it fails.
            port.setEndCheckedBlockTimeoutMillis(10000);// Change the timeout time of endCheckedBlock method.
            status = port.endCheckedBlock();

            // The status is checked in the order cover, paper, offline, so only the first matching
            // condition is raised. Each one throws into the catch with port already set, which
            // selects the catch's second dialog.
            if (true == status.coverOpen) {
                throw new StarIOPortException("Printer cover is open");
            } else if (true == status.receiptPaperEmpty) {
                throw new StarIOPortException("Receipt paper is empty");
            } else if (true == status.offline) {
                throw new StarIOPortException("Printer is offline");
            }

            // This line is reached only when the write and both status checks have passed. The
            // finally block uses this flag to choose between the success path and a plain release.
            result = true;
        } catch (StarIOPortException e) {
            // port is still null here only when getPort failed. Otherwise the port was opened and
            // the second dialog is used. Either way the error sound plays, the message is logged,
            // and result stays false.
            if (port == null) {
                AlertDialog dialog = new AlertDialog.Builder(context,R.style.AlertDialogTheme).create();
                TextView titleView = new TextView(context);
                titleView.setText(String.format("\nFail To Open Port"));
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(Color.BLACK);
                dialog.setView(titleView);
                dialog.setCancelable(true);
                dialog.show();

                new MyMediaPlayer().play(context, R.raw.error);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(context,R.style.AlertDialogTheme).create();
                TextView titleView = new TextView(context);
                titleView.setText(String.format("", e.getMessage()));
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(Color.BLACK);
                dialog.setView(titleView);
                dialog.setCancelable(true);
                dialog.show();

                new MyMediaPlayer().play(context, R.raw.error);
            }

            Log.d("StarPrinter-sendCommand", e.getMessage());
        } finally {
            // On success the port is released first, then the success dialog and sound follow.
            // Last, the sales header is flagged printed by document number through dbHelper's
            // database. If releasePort throws, the rest of this block is skipped, but result stays
            // true and the method still returns true.
            if (result) {
                try {
                    StarIOPort.releasePort(port);

                    AlertDialog dialog = new AlertDialog.Builder(context,R.style.AlertDialogTheme).create();
                    TextView titleView = new TextView(context);
                    titleView.setText("\n Success !");
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextColor(Color.BLACK);
                    dialog.setView(titleView);
                    dialog.setCancelable(true);
                    dialog.show();

                    new MyMediaPlayer().play(context, R.raw.success);

                    // Only methods that pass a header get this update. requireNonNull throws
                    // NullPointerException when the document number is null, and that exception is
                    // not caught here.
                    if(header != null)
                        globalVariables.getSalesHeaderDatabaseController().updatePrintOrderReceipt(Objects.requireNonNull(header.getDocumentNo()), dbHelper.getDatabase());
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                    Log.d("StarPrinter-sendCommand", e.getMessage());
                }
            } else if (port != null) {
                // On failure, a port that was opened is still released, so the next print can open
                // it again. A release error is only printed.
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Joins the chunks into one array in two passes. The first pass sums their lengths to size the
     * buffer, and the second copies each chunk at a running offset. Example: chunks of 3, 2 and 5
     * bytes give a 10-byte array, with copies at offsets 0, 3 and 5.
     */
    private byte[] convertFromListByteArrayTobyteArray(List<byte[]> ByteArray) {
        int dataLength = 0;
        for (int i = 0; i < ByteArray.size(); i++) {
            dataLength += ByteArray.get(i).length;
        }

        int distPosition = 0;
        byte[] byteArray = new byte[dataLength];
        for (int i = 0; i < ByteArray.size(); i++) {
            // distPosition advances by each chunk's length after copying, so the next chunk starts
            // right after it. It finishes equal to dataLength, so the array is filled exactly.
            System.arraycopy(ByteArray.get(i), 0, byteArray, distPosition, ByteArray.get(i).length);
            distPosition += ByteArray.get(i).length;
        }

        return byteArray;
    }
}
