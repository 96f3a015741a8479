/*
 * Writes a jxl Excel workbook to the path given at construction, with one sheet per map key in the
 * map's iteration order. Each sheet has a bordered bold header row (Name, Type, Status) and one
 * bordered row per DbObjectDiff. Column widths follow the longest value seen so far plus 10. Any
 * failure, including bad entries, is wrapped in DeltaContentGenerationException.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.lang3.StringUtils;

public class DbObjectsSummaryGenerator {

  private String reportPath;

  /**
   * A blank path is rejected here instead of failing later, when the workbook file is created.
   */
  public DbObjectsSummaryGenerator(String reportPath) {
    if (StringUtils.isBlank(reportPath)) {
      throw new IllegalArgumentException("Provide report path");
    }
    this.reportPath = reportPath;
  }

  public void generateExcelReport(Map<String, List<DbObjectDiff>> reportObjectsMap) throws DeltaContentGenerationException {

    try {
      WritableWorkbook writableWorkbook;
      writableWorkbook = Workbook.createWorkbook(new File(reportPath));
      // The sheet index follows map iteration order, starting at 0.
      int i = 0;
      for (Entry<String, List<DbObjectDiff>> e : reportObjectsMap.entrySet()) {
        WritableSheet writableSheet = writableWorkbook.createSheet(e.getKey(), i++);
        List<DbObjectDiff> reportObjects = e.getValue();
        Label name = new Label(0, 0, "Name");
        Label type = new Label(1, 0, "Type");
        Label status = new Label(2, 0, "Status");

        // Width trackers start at zero for each sheet and hold the running maximum length of the
        // data values only. Header text lengths are not included in them.
        int rowPos = 0, cellPos = 0, column1Widhth = 0, column2Widhth = 0, column3Widhth = 0;

        // This redefines the workbook-wide GREEN palette entry. Repeating it on each sheet applies
        // the same values every time.
        writableWorkbook.setColourRGB(Colour.GREEN, 142, 178, 69);

        WritableCellFormat headerCellFormat = new WritableCellFormat();
        headerCellFormat.setBackground(Colour.GREEN);
        headerCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        WritableFont headerCellFont = new WritableFont(WritableFont.createFont("Calibri"));
        headerCellFont.setColour(Colour.BLACK);
        headerCellFont.setBoldStyle(WritableFont.BOLD);
        headerCellFormat.setFont(headerCellFont);

        WritableCellFormat normalCellFormat = new WritableCellFormat();
        normalCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        WritableFont normalCellfont = new WritableFont(WritableFont.createFont("Calibri"));
        normalCellfont.setColour(Colour.BLACK);
        normalCellFormat.setFont(normalCellfont);

        // Header widths come from the header text, so Name sets column 0 to 4 + 10 = 14 until a
        // data row overrides it.
        addCell(writableSheet, name, headerCellFormat, cellPos++, rowPos, name.getContents().length());
        addCell(writableSheet, type, headerCellFormat, cellPos++, rowPos, type.getContents().length());
        addCell(writableSheet, status, headerCellFormat, cellPos++, rowPos, status.getContents().length());

        for (int r = 0; r < reportObjects.size(); r++) {
          cellPos = 0;
          // Type and status are converted with toString, so a null type or status throws, and the
          // generic catch wraps that exception.
          name = new Label(0, r + 1, reportObjects.get(r).getName());
          type = new Label(1, r + 1, reportObjects.get(r).getType().toString());
          status = new Label(2, r + 1, reportObjects.get(r).getStatus().toString());
          if (column1Widhth < reportObjects.get(r).getName().length()) {
            column1Widhth = reportObjects.get(r).getName().length();
          }
          if (column2Widhth < reportObjects.get(r).getType().toString().length()) {
            column2Widhth = reportObjects.get(r).getType().toString().length();
          }
          if (column3Widhth < reportObjects.get(r).getStatus().toString().length()) {
            column3Widhth = reportObjects.get(r).getStatus().toString().length();
          }
          // setColumnView runs on every row, so the last call decides the final width. Data names
          // AB then ABCDE give 12 and then 15. A single name AB leaves column 0 at 12, narrower
          // than the header's 14.
          addCell(writableSheet, name, normalCellFormat, cellPos++, r + 1, column1Widhth);
          addCell(writableSheet, type, normalCellFormat, cellPos++, r + 1, column2Widhth);
          addCell(writableSheet, status, normalCellFormat, cellPos++, r + 1, column3Widhth);
        }
      }
      // The workbook is written to disk only after every sheet is filled.
      writableWorkbook.write();
      writableWorkbook.close();
    } catch (WriteException e) {
      throw new DeltaContentGenerationException(e.getMessage(), e);
    } catch (IOException e) {
      throw new DeltaContentGenerationException(e.getMessage(), e);
    } catch (Exception e) {
      throw new DeltaContentGenerationException(e.getMessage(), e);
    }

  }

  /**
   * Sets the column width, adds the label, then reads the cell back at (cellPos, rowPos) to apply
   * the format. Callers pass the same column and row used to build the label, so the format lands
   * on that label's cell.
   */
  private void addCell(WritableSheet writableSheet, Label label, WritableCellFormat cellFormat, int cellPos, int rowPos, int columnWidth)
      throws WriteException, RowsExceededException {
    writableSheet.setColumnView(cellPos, columnWidth + 10);
    writableSheet.addCell(label);
    WritableCell cell = writableSheet.getWritableCell(cellPos, rowPos);
    cell.setCellFormat(cellFormat);
  }
}
