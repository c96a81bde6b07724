package com.belnoria.orcaposmobile.Globals

import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.DatabaseController.DBHelper

class GlobalFunctions
{
    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn

    // Picks the lowest quantity price for the item across three tiers: salesType "0" for this
    // customer, "1" for the customer's price group, "2" for all customers. A row counts only when
    // its minQty is above 2 and the quantity reaches it. If the item has any price rows, the
    // customer must exist, or the !! in the filters throws.
    fun getMinQtyPriceControl(
        sqLiteDatabase: SQLiteDatabase?,
        itemNo: String,
        unit: String,
        customerNo: String,
        quantity: Double
    ): Double
    {
        // 0.0 means no price has been found yet. The later tiers rely on this when they compare
        // prices.
        var lineUnitPrice = 0.0
        var qtylineUnitPrice = 0.0

        ////////// Müşteriye önce özel fiyat listesi kontrolü yapılıyor ///////////////
        // Müşteri bilgisi alınıyor
        val customer = globalVariables.getCustomerDatabaseController().getCustomer(sqLiteDatabase, customerNo)

        // Ürün için verilen özel fiyat listesi alınıyor
        val allCampaignPrices = globalVariables.getSalesPriceDatabaseController().getItemPrices(sqLiteDatabase, itemNo)

        // Müşteri ve ürüne ait fiyat listesi bulunuyor
        val specialCampaignPrices = allCampaignPrices
            .filter { x -> x!!.salesType == "0" && x.salesCode == customer!!.customerNo && x.minQty > 2 && quantity >= x.minQty }

        // Fiyat listesi var mı?
        if (specialCampaignPrices.isNotEmpty())
        {
            // The set is already limited by type and customer, so only the unit check narrows it
            // here.
            val campaignPricesForStockCode = specialCampaignPrices
                .filter { x -> x!!.itemUnit == unit && x.salesType == "0" && x.salesCode == customer!!.customerNo }

            // Seçilen ürün stok kodu birimi için
            if (campaignPricesForStockCode.isNotEmpty())
            {
                // En uygun fiyat
                lineUnitPrice = campaignPricesForStockCode.minByOrNull { it!!.unitPrice }!!.unitPrice
            }
                // Bulunan fiyatlar için eğer STOK KODu birimi ile eşleşen fiyat yok ise,
                // önce en uygun fiyata sahip birim etkin birime çevriliyor, bu birim tabanından etkin birime çevriliyor
            else
            {
                // Unit quantities are read through dbHelper.database, not through the
                // sqLiteDatabase argument.
                val stockUnit = globalVariables.getItemUnitDatabaseController().getItemQtyPerUnit(itemNo, unit, dbHelper.database)

                // En uygun fiyat bulunuyor
                val bestItemPrice = specialCampaignPrices.minByOrNull { it!!.unitPrice }
                // If the cheapest row is in another unit, its price is scaled to the selected
                // unit. For example, 120 for a unit of 12 pieces becomes 120 / 12 * 6 = 60 for a
                // unit of 6 pieces. A zero divisor leaves this tier without a price.
                val bestItemUnitQty = globalVariables.getItemUnitDatabaseController().getItemQtyPerUnit(itemNo, bestItemPrice!!.itemUnit!!, dbHelper.database)

                // En uygun fiyatta ki miktar sıfır olamaz !!!
                if (bestItemUnitQty != 0.0)
                {
                    // Uygun fiyat stok kodu birimine çevriliyor
                    lineUnitPrice = bestItemPrice.unitPrice / bestItemUnitQty * stockUnit
                }
            }
        }
        //////////////// Müşteriye özel FİYAT LİSTESİ KONTROLÜ BİTTİ !!!  ///////////////

        // Ardından SATIŞ FİYAT GRUBU kontrolü yapılıyor
        //////////////// FİYAT GRUBU KONTROLÜ BAŞLIYOR !!!  ///////////////
        // Müşterinin fiyat grubuna ait liste alınıyor
        val groupCampaginPrices = allCampaignPrices
            .filter { x -> x!!.salesType == "1" && x.salesCode == customer!!.priceGroup && x.minQty > 2 && quantity >= x.minQty }

        // Fiyat listesi var mı?
        if (groupCampaginPrices.isNotEmpty())
        {
            // Fiyat listesinde birimi ve fiyat grubu eşleşen ürünler alınıyor
            val priceGroupForStockCode = groupCampaginPrices
                .filter { x -> x!!.itemUnit == unit && x.salesType == "1" && x.salesCode == customer!!.priceGroup }

            // Seçilen ürün stok kodu birimi için
            if (priceGroupForStockCode.isNotEmpty())
            {
                // When several rows tie, minByOrNull keeps the first one.
                qtylineUnitPrice = priceGroupForStockCode.minByOrNull { it!!.unitPrice }!!.unitPrice

                // Henüz fiyat yoksa veya bulunan fiyat daha düşükse bu fiyat alınır
                if (lineUnitPrice == 0.0 || qtylineUnitPrice < lineUnitPrice)
                {
                    // A lower price from a broader tier replaces a customer-specific price. The
                    // customer's own price therefore wins only when it is the cheapest.
                    lineUnitPrice = qtylineUnitPrice
                }
            }
                // Bulunan fiyatlar için eğer STOK KODu birimi ile eşleşen fiyat yok ise,
                // önce en uygun fiyata sahip birim etkin birime çevriliyor, bu birim tabanından etkin birime çevriliyor
            else
            {
                val stockUnit = globalVariables.getItemUnitDatabaseController().getItemQtyPerUnit(itemNo, unit, dbHelper.database)

                // En uygun fiyat bulunuyor
                val bestItemPriceByUser = groupCampaginPrices.minByOrNull { it!!.unitPrice }
                // Same unit conversion as in the customer tier: the price is divided by the
                // cheapest row's unit quantity and multiplied by the selected unit's quantity.
                val bestItemUnitQtyByUser = globalVariables.getItemUnitDatabaseController().getItemQtyPerUnit(itemNo, bestItemPriceByUser!!.itemUnit!!, dbHelper.database)

                // En uygun fiyatta ki miktar sıfır olamaz !!!
                if (bestItemUnitQtyByUser != 0.0)
                {
                    // Uygun fiyat stok kodu birimine çevriliyor
                    qtylineUnitPrice = bestItemPriceByUser.unitPrice / bestItemUnitQtyByUser * stockUnit
                }
                else
                {
                    qtylineUnitPrice = 0.0
                }

                // Henüz fiyat yoksa veya bulunan fiyat daha düşükse bu fiyat alınır
                if (lineUnitPrice == 0.0 || qtylineUnitPrice < lineUnitPrice)
                {
                    lineUnitPrice = qtylineUnitPrice
                }
            }
        }
        //////////////// FİYAT GRUBU KONTROLÜ BİTTİ !!!  ///////////////

        // Son olarak TÜM MÜŞTERİLER için geçerli fiyatlar kontrol ediliyor
        //////////////// TÜM MÜŞTERİLER KONTROLÜ BAŞLIYOR !!!  ///////////////
        // Tüm müşterilere ait liste alınıyor
        val allCustomersCampaginPrices = allCampaignPrices
            .filter { x -> (x!!.salesType == "2" && x.minQty > 2 && quantity >= x.minQty) }

        // Fiyat listesi var mı?
        if (allCustomersCampaginPrices.isNotEmpty())
        {
            // Fiyat listesinde birimi eşleşen ürünler alınıyor
            val campiginForStockCode = allCustomersCampaginPrices
                .filter { x -> (x!!.itemUnit == unit && x.salesType == "2") }

            // Seçilen ürün stok kodu birimi için
            if (campiginForStockCode.isNotEmpty())
            {
                qtylineUnitPrice = campiginForStockCode.minByOrNull { it!!.unitPrice }!!.unitPrice

                // Henüz fiyat yoksa veya bulunan fiyat daha düşükse bu fiyat alınır
                if (lineUnitPrice == 0.0 || qtylineUnitPrice < lineUnitPrice)
                {
                    lineUnitPrice = qtylineUnitPrice
                }
            }
                // Bulunan fiyatlar için eğer STOK KODu birimi ile eşleşen fiyat yok ise,
                // önce en uygun fiyata sahip birim etkin birime çevriliyor, bu birim tabanından etkin birime çevriliyor
            else
            {
                val stockUnit = globalVariables.getItemUnitDatabaseController().getItemQtyPerUnit(itemNo, unit, dbHelper.database)

                // En uygun fiyat bulunuyor
                val bestItemPriceByAll = allCustomersCampaginPrices.minByOrNull { it!!.unitPrice }
                // Same unit conversion as in the customer tier, here using the cheapest
                // all-customers row.
                val bestItemUnitQtyByAll = globalVariables.getItemUnitDatabaseController().getItemQtyPerUnit(itemNo, bestItemPriceByAll!!.itemUnit!!, dbHelper.database)

                // En uygun fiyatta ki miktar sıfır olamaz !!!
                if (bestItemUnitQtyByAll != 0.0)
                {
                    // Uygun fiyat stok kodu birimine çevriliyor
                    qtylineUnitPrice = bestItemPriceByAll.unitPrice / bestItemUnitQtyByAll * stockUnit
                }
                else
                {
                    qtylineUnitPrice = 0.0
                }

                // Henüz fiyat yoksa veya bulunan fiyat daha düşükse bu fiyat alınır
                if (lineUnitPrice == 0.0 || qtylineUnitPrice < lineUnitPrice)
                {
                    lineUnitPrice = qtylineUnitPrice
                }
            }
        }

        // Returns 0.0 when no tier has a qualifying row for this quantity.
        return lineUnitPrice
    }

}
